package com.leo.privacyshare.addhide;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.leo.basesecret.R;
import com.leo.privacyshare.AsyncExecutor;
import com.leo.privacyshare.data.model.ImageFolder;
import com.leo.privacyshare.manager.LocalPrivacyManager;
import com.leo.privacyshare.ui.activity.BaseActivity;
import com.leo.privacyshare.widget.CommonTitleBar;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's photo albums to hide photos from. A tapped album opens in ImageGridActivity
 * ("data": the album, "classify_name": the vault folder this screen was given, or none to choose
 * one there); a finished hide closes this screen as well.
 */
public class ImageFolderActivity extends BaseActivity {

    private static final int REQUEST_HIDE = 1;

    private final List<ImageFolder> folders = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_folder);
        CommonTitleBar titleBar = (CommonTitleBar) findViewById(R.id.layout_title_bar);
        titleBar.setTitle(R.string.add_menu_hide_photos);
        titleBar.setBackViewListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ListView listView = (ListView) findViewById(R.id.folder_list);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(ImageFolderActivity.this, ImageGridActivity.class);
                intent.putExtra("data", folders.get(position));
                intent.putExtra("classify_name", getIntent().getStringExtra("classify_name"));
                startActivityForResult(intent, REQUEST_HIDE);
            }
        });
        AsyncExecutor.runInBackground(new Runnable() {
            @Override
            public void run() {
                final List<ImageFolder> found = LocalPrivacyManager.getImageFolders(getApplicationContext());
                AsyncExecutor.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        folders.addAll(found);
                        for (ImageFolder folder : found) {
                            adapter.add(folder.getName() + " (" + folder.getImages().size() + ")");
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_HIDE && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
