package com.leo.privacyshare.Settings;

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
 * The first step of choosing an avatar: the phone's photo albums. A tapped album opens in
 * ChoosePhotoIconActivity (extra "data"); the photo picked there comes back as this screen's
 * result ("id": its MediaStore id, "uri").
 */
public class ChoosePhotoIconFolderActivity extends BaseActivity {

    private static final int REQUEST_PHOTO = 1;

    private final List<ImageFolder> folders = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_folder);
        ((CommonTitleBar) findViewById(R.id.layout_title_bar)).setTitle(R.string.choose_album);
        ListView listView = (ListView) findViewById(R.id.folder_list);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(ChoosePhotoIconFolderActivity.this, ChoosePhotoIconActivity.class);
                intent.putExtra("data", folders.get(position));
                startActivityForResult(intent, REQUEST_PHOTO);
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
        if (requestCode == REQUEST_PHOTO && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
