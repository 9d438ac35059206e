package com.obralix.andlocalmusic;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.obralix.andlocalmusic.data.AppData;
import com.obralix.andlocalmusic.database.PlaylistDao;
import com.obralix.andlocalmusic.fragments.FavoriteFragment;
import com.obralix.andlocalmusic.fragments.PlaylistFragment;
import com.obralix.andlocalmusic.models.Song;
import com.obralix.andlocalmusic.service.MusicServiceLocal;
import com.obralix.andlocalmusic.utils.Animations;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import host.MediaStoreProvider;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as the host does: the media-store stand-in with the user's songs, the bound
 * service handed to whoever binds, MainActivity started and the storage permission answered.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppFixture {

    protected Application app;
    protected MusicServiceLocal service;
    protected ActivityController<MainActivity> main;

    @Before
    public void setUpHost() throws Exception {
        // The app's static state lives as long as the process; each test is a new process
        for (Class<?> type : new Class<?>[]{AppData.class, PlaylistDao.class}) {
            setStatic(type, "instance", null);
        }
        setStatic(MainActivity.class, "adOnResumePending", false);
        setStatic(FavoriteFragment.class, "needsRefresh", false);
        setStatic(PlaylistFragment.class, "showDetail", false);
        setStatic(PlaylistFragment.class, "refreshPending", false);
        for (Field field : Animations.class.getFields()) {
            if (field.getType() == boolean.class) {
                field.set(null, false);
            }
        }
        Animations.adView = null;
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        service = Robolectric.setupService(MusicServiceLocal.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MusicServiceLocal.class), service.onBind(null));
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Puts a song file into the media store; its title is the file name without extension.
     */
    protected void addSong(String path, String artist, String album, int durationMs) {
        MediaStoreProvider.addSong(app.getContentResolver(), path, "tag title", artist, album, 1, durationMs);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    /**
     * Starts the main screen and answers the storage-permission request as the user would.
     */
    protected MainActivity startMain(boolean allow) {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        idle(1100);
        ShadowActivity.PermissionsRequest request = shadowOf(main.get()).getLastRequestedPermission();
        if (allow) {
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        main.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        settle();
        return main.get();
    }

    protected void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /**
     * Lets background work (AsyncTasks, image loads) finish and the main looper run it out.
     */
    protected void settle() {
        for (int i = 0; i < 15; i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle(100);
        }
    }

    protected static RecyclerView list(Activity activity, int id) {
        RecyclerView list = (RecyclerView) activity.findViewById(id);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        return list;
    }

    /**
     * Taps the row at an adapter position, as a finger on the list would.
     */
    protected void tapRow(RecyclerView list, int position) {
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        settle();
    }

    /**
     * Opens the activity the given one started last, with its intent.
     */
    protected <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        org.junit.Assert.assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        settle();
        return controller;
    }

    protected static Song song(String path) {
        return new Song(1, path.substring(path.lastIndexOf('/') + 1, path.lastIndexOf('.')), "A", "B", "1000", path);
    }
}
