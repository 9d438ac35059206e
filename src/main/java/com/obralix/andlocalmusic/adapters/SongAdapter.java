package com.obralix.andlocalmusic.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obralix.andlocalmusic.R;
import com.obralix.andlocalmusic.data.AppData;
import com.obralix.andlocalmusic.models.CurrentSong;
import com.obralix.andlocalmusic.models.Song;
import com.obralix.andlocalmusic.utils.BitmapUtils;
import com.obralix.andlocalmusic.utils.Utils;

import java.util.List;

/**
 * Rows of a song list: songs (title, artist, artwork and a mark on the playing song), group
 * headers (String items) and ad views (View items).
 */
public class SongAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final LayoutInflater inflater;
    private final List<Object> items;

    // The page number is the callers'; every list marks the playing song the same way
    public SongAdapter(Context context, List<Object> items, int pageNo) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public int getItemViewType(int position) {
        return Utils.getItemType(items, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == 0 ? R.layout.row_song : viewType == 1 ? R.layout.row_header : R.layout.row_ad;
        return new RecyclerView.ViewHolder(inflater.inflate(layout, parent, false)) { };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem(holder.itemView, items.get(position));
    }

    /**
     * Fills a row inflated for the item's type.
     */
    static void bindItem(View row, Object item) {
        if (item instanceof Song) {
            Song song = (Song) item;
            ((TextView) row.findViewById(R.id.tv_row_title)).setText(song.getTitle());
            ((TextView) row.findViewById(R.id.tv_row_artist)).setText(song.getArtist());
            ImageView art = (ImageView) row.findViewById(R.id.iv_row_art);
            Bitmap bitmap = null;
            if (song.getArtwork() != null) {
                int size = (int) row.getResources().getDimension(R.dimen.row_image_size);
                bitmap = BitmapUtils.loadBitmap(song.getArtwork(), size, size);
            }
            if (bitmap != null) {
                art.setImageBitmap(bitmap);
            } else {
                art.setImageResource(R.drawable.ic_img_song_default);
            }
            row.findViewById(R.id.iv_row_playing).setVisibility(isPlaying(song) ? View.VISIBLE : View.GONE);
        } else if (item instanceof String) {
            ((TextView) row).setText((String) item);
        } else {
            // An ad view has one parent at a time: take it from the row that showed it before
            View adView = (View) item;
            if (adView.getParent() != null) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            ((FrameLayout) row).removeAllViews();
            ((FrameLayout) row).addView(adView);
        }
    }

    // The song that is playing, by the current song under AppData key 2
    private static boolean isPlaying(Song song) {
        CurrentSong currentSong = (CurrentSong) AppData.getInstance().get(2);
        return currentSong != null && currentSong.isPlaying() && song.getPath().equals(currentSong.getPath());
    }
}
