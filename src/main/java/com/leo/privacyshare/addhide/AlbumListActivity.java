/*
 * Base screen for picking a phone album: subclasses supply the title, a loader, a row label and
 * the screen to open. onCreate loads the albums on a background thread, then on the UI thread
 * appends them to folders and their labels to the adapter in the same order, so a row's position
 * indexes folders directly. A tap launches the subclass's intent with the album attached as
 * "data". A RESULT_OK answer is passed back up unchanged before this screen finishes.
 */
package com.leo.privacyshare.addhide;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.leo.basesecret.R;
import com.leo.privacyshare.AsyncExecutor;
import com.leo.privacyshare.ui.activity.BaseActivity;
import com.leo.privacyshare.widget.CommonTitleBar;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of the phone's albums, loaded off the main thread. A tapped album opens in the next
 * screen (extra "data"); when that screen answers RESULT_OK, this one closes with its answer.
 */
public abstract class AlbumListActivity<T extends Serializable> extends BaseActivity {

    private static final int REQUEST_ALBUM = 1;

    private final List<T> folders = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    protected abstract int getTitleRes();

    /**
     * Runs on a background thread, so it must not touch views.
     */
    protected abstract List<T> loadAlbums();

    protected abstract String getLabel(T album);

    /**
     * The screen a tapped album opens in.
     */
    protected abstract Intent openAlbum(T album);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_folder);
        ((CommonTitleBar) findViewById(R.id.layout_title_bar)).setTitle(getTitleRes());
        ListView listView = (ListView) findViewById(R.id.folder_list);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The album travels as a Serializable extra, which is why T is bounded by
                // Serializable.
                startActivityForResult(openAlbum(folders.get(position)).putExtra("data", folders.get(position)), REQUEST_ALBUM);
            }
        });
        AsyncExecutor.runInBackground(new Runnable() {
            @Override
            public void run() {
                final List<T> found = loadAlbums();
                AsyncExecutor.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // folders grows in the same call as the adapter, so every visible row has
                        // an album at its position.
                        folders.addAll(found);
                        for (T folder : found) {
                            adapter.add(getLabel(folder));
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other answer, a cancel included, leaves this screen open to pick another album.
        if (requestCode == REQUEST_ALBUM && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
