/*
 * Shows albums of any type T in a ListView and leaves how they are loaded, named, counted and
 * covered to subclasses. reload reads the albums on a background thread through loadAlbums, then
 * swaps them into the shared albums list on the UI thread, so the adapter only sees the list
 * change there. A tap measures the row on screen and passes the position and the row's centre to
 * onAlbumTapped.
 */
package com.leo.privacyshare.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.leo.basesecret.R;
import com.leo.imageloader.ImageLoader;
import com.leo.privacyshare.App;
import com.leo.privacyshare.AsyncExecutor;
import com.leo.privacyshare.utils.ImageOptions;
import com.leo.privacyshare.widget.CommonTitleBar;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of albums (cover, name, count), read off the main thread when the view is made. A tap
 * hands on the album's position and where on screen it was tapped ("position", "startX",
 * "startY"), for the grid to zoom in from there.
 */
public abstract class AlbumListFragment<T> extends Fragment {

    /**
     * Filled by reload on the UI thread and read by the adapter; subclasses reach single entries
     * through getAlbum.
     */
    protected final List<T> albums = new ArrayList<>();
    protected CommonTitleBar titleBar;
    private TextView emptyView;

    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return albums.size();
        }

        @Override
        public T getItem(int position) {
            return albums.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the row the ListView hands back and inflates a new one only when none is
            // given.
            View row = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.item_album, parent, false);
            T album = albums.get(position);
            ((TextView) row.findViewById(R.id.album_name)).setText(nameOf(album));
            ((TextView) row.findViewById(R.id.album_count)).setText(String.valueOf(countOf(album)));
            ImageView cover = (ImageView) row.findViewById(R.id.album_cover);
            String uri = coverOf(album);
            if (uri == null) {
                // A null cover shows the loading placeholder, so a recycled row doesn't keep the
                // previous album's picture.
                cover.setImageResource(R.drawable.photo_bg_loading);
            } else {
                ImageLoader.getInstance().displayImage(uri, cover, ImageOptions.createCenterCropOptions());
            }
            return row;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_album_list, container, false);
        titleBar = (CommonTitleBar) view.findViewById(R.id.title_bar);
        emptyView = (TextView) view.findViewById(R.id.empty_tv);
        ListView list = (ListView) view.findViewById(R.id.album_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                int[] at = new int[2];
                row.getLocationOnScreen(at);
                Bundle bundle = new Bundle();
                bundle.putInt("position", position);
                // The row's centre in screen coordinates; for example, a 1080×200 row at (0, 300)
                // gives startX 540 and startY 400.
                bundle.putInt("startX", at[0] + row.getWidth() / 2);
                bundle.putInt("startY", at[1] + row.getHeight() / 2);
                onAlbumTapped(position, bundle);
            }
        });
        // Runs on every new view, so coming back to the fragment reads the albums again.
        reload();
        return view;
    }

    /**
     * Reads the albums again.
     */
    public void reload() {
        AsyncExecutor.runInBackground(new Runnable() {
            @Override
            public void run() {
                // loadAlbums gets the application context rather than the activity.
                final List<T> found = loadAlbums(App.getInstance());
                AsyncExecutor.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The list is refilled in place, so the adapter keeps reading the same
                        // list object.
                        albums.clear();
                        albums.addAll(found);
                        adapter.notifyDataSetChanged();
                        // emptyView is null until onCreateView has run.
                        if (emptyView != null) {
                            emptyView.setVisibility(albums.isEmpty() ? View.VISIBLE : View.GONE);
                        }
                    }
                });
            }
        });
    }

    public T getAlbum(int position) {
        return albums.get(position);
    }

    /** Runs off the main thread. */
    protected abstract List<T> loadAlbums(Context context);

    protected abstract String nameOf(T album);

    protected abstract int countOf(T album);

    /** The cover's image URI, or null for none. */
    protected abstract String coverOf(T album);

    protected abstract void onAlbumTapped(int position, Bundle bundle);
}
