/*
 * Backs a ListView with a mixed list of Song items and ad View items; each row is inflated for its
 * item type and filled by SongAdapter.bindItem, the same binding the RecyclerView song lists use.
 * The list is the caller's own object, so changes to it show once the caller notifies the adapter.
 */
package com.obralix.andlocalmusic.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obralix.andlocalmusic.R;
import com.obralix.andlocalmusic.models.Song;
import com.obralix.andlocalmusic.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the playing queue in the player's list page: songs, with the playing one marked, and
 * ad views.
 */
public class PlaylistAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final List<Object> items;

    public PlaylistAdapter(Context context, List<Object> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    /**
     * The songs of the list, without the ad rows.
     */
    public List<Song> getSongs() {
        // A new list on each call, in row order; changing it does not change the rows.
        List<Song> songs = new ArrayList<>();
        for (Object item : items) {
            if (item instanceof Song) {
                songs.add((Song) item);
            }
        }
        return songs;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        return Utils.getItemType(items, position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            // ListView hands back a recycled view only for a row of the same type, so convertView
            // already has the right layout; type 0 gets a song row and any other type an ad row.
            row = inflater.inflate(getItemViewType(position) == 0 ? R.layout.row_song : R.layout.row_ad, parent, false);
        }
        SongAdapter.bindItem(row, items.get(position));
        return row;
    }
}
