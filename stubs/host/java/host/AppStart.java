/*
 * The app's start on this machine. Robolectric stands in for the Android device: this runs the
 * launcher activity, MainActivity, with the media-store stand-in filled from a folder of audio
 * files, answers the storage-permission request as a user tapping Allow, and prints what the
 * main screen shows. Run it as the README says: mvn -q test -Dtest=AppStart -Dsongs=FOLDER
 */
package host;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.obralix.andlocalmusic.MainActivity;
import com.obralix.andlocalmusic.R;
import com.obralix.andlocalmusic.service.MusicServiceLocal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        String folder = System.getProperty("songs");
        if (folder == null || !new File(folder).isDirectory()) {
            throw new IllegalArgumentException("Name a folder of audio files: -Dsongs=FOLDER");
        }
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        putSongs(app, new File(folder));

        // The host creates the bound service and hands its binder over
        MusicServiceLocal service = Robolectric.setupService(MusicServiceLocal.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MusicServiceLocal.class), service.onBind(null));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // The user taps Allow on the storage-permission request
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
        }
        settle(3);

        TabLayout tabs = (TabLayout) activity.findViewById(R.id.sliding_tabs);
        StringBuilder titles = new StringBuilder("Tabs:");
        for (int i = 0; i < tabs.getTabCount(); i++) {
            View tab = tabs.getTabAt(i).getCustomView();
            titles.append(i == 0 ? " " : " | ").append(((TextView) tab.findViewById(R.id.tv_tab_title)).getText());
        }
        System.out.println(titles);
        RecyclerView songs = (RecyclerView) activity.findViewById(R.id.rv_song);
        System.out.println("Songs (" + songs.getAdapter().getItemCount() + "):");
        for (int i = 0; i < songs.getChildCount(); i++) {
            View row = songs.getChildAt(i);
            TextView title = (TextView) row.findViewById(R.id.tv_row_title);
            if (title != null) {
                TextView artist = (TextView) row.findViewById(R.id.tv_row_artist);
                System.out.println("  " + title.getText() + " - " + artist.getText());
            }
        }
        View playing = activity.findViewById(R.id.fab_playing);
        System.out.println("Playing button: " + (playing.getVisibility() == View.VISIBLE ? "visible" : "hidden"));

        // A picture of the screen
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/app-start.png").getAbsoluteFile();
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screen: " + png);
    }

    // Each audio file is one song: title from its name, album from its folder, artist from the
    // folder above; the media player is told each file's duration
    private static void putSongs(Application app, File folder) {
        List<File> files = new ArrayList<>();
        collect(folder, files);
        Collections.sort(files);
        List<String> albums = new ArrayList<>();
        for (File file : files) {
            String name = file.getName();
            File albumDir = file.getParentFile();
            File artistDir = albumDir.getParentFile();
            if (!albums.contains(albumDir.getPath())) {
                albums.add(albumDir.getPath());
            }
            // Only WAV files get a real length here; mp3, ogg and the other formats are stored
            // with duration 0 and the media player is told 0, while the device's media scanner
            // measures those formats too.
            long duration = MediaStoreProvider.wavDurationMs(file);
            MediaStoreProvider.addSong(app.getContentResolver(), file.getPath(), name.substring(0, name.lastIndexOf('.')),
                    artistDir != null ? artistDir.getName() : "", albumDir.getName(),
                    albums.indexOf(albumDir.getPath()) + 1, duration);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
                    new ShadowMediaPlayer.MediaInfo((int) duration, 0));
        }
    }

    private static void collect(File folder, List<File> files) {
        File[] children = folder.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            String name = child.getName().toLowerCase();
            if (child.isDirectory()) {
                collect(child, files);
            } else if (name.matches(".+\\.(wav|mp3|ogg|m4a|aac|flac)")) {
                files.add(child.getAbsoluteFile());
            }
        }
    }

    // Runs the main looper while the background loads finish
    private static void settle(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }
}
