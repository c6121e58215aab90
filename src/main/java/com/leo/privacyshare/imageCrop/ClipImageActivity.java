/*
 * Resolves the MediaStore id to a file path, decodes it downsampled and hands it to ClipView. The
 * title bar's option runs save, which writes ClipView.clip(400) as a JPEG in the cache directory
 * and finishes with RESULT_OK. An unreadable image shows a toast and finishes without setting a
 * result.
 */
package com.leo.privacyshare.imageCrop;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import com.leo.basesecret.R;
import com.leo.privacyshare.ui.activity.BaseActivity;
import com.leo.privacyshare.utils.FileUtil;
import com.leo.privacyshare.utils.ToastUtil;
import com.leo.privacyshare.widget.CommonTitleBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Crops the phone photo whose MediaStore id is extra "id" to a square (drawn as a circle for
 * "extra_shape_type" 1) and returns the cropped picture's file Uri as the result's data.
 */
public class ClipImageActivity extends BaseActivity {

    /**
     * Side of the saved square in pixels, whatever the frame's size on screen.
     */
    private static final int OUTPUT_SIZE = 400;
    /**
     * Longest side allowed after decoding, in pixels.
     */
    private static final int MAX_DECODE = 1600;

    private ClipView clipView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clip_image);
        clipView = (ClipView) findViewById(R.id.clip_view);
        // The id extra is appended to the external images content URI and FileUtil turns that into
        // a file path; a null path is handled like an undecodable image.
        String path = FileUtil.getFilePathFromUri(this, Uri.withAppendedPath(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(getIntent().getStringExtra("id"))));
        Bitmap bitmap = path == null ? null : decode(path);
        if (bitmap == null) {
            ToastUtil.show(R.string.clip_image_unreadable);
            finish();
            return;
        }
        clipView.setImage(bitmap, getIntent().getIntExtra("extra_shape_type", 0) == 1);
        CommonTitleBar titleBar = (CommonTitleBar) findViewById(R.id.layout_title_bar);
        titleBar.setTitle(R.string.clip_image_title);
        titleBar.getOptionText().setText(R.string.clip_image_done);
        titleBar.setOptionTextVisibility(View.VISIBLE);
        titleBar.setOptionListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private static Bitmap decode(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Bounds-only pass: fills outWidth and outHeight without allocating pixels.
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // Doubles the sample size until the longer side fits. For example, a 4000x3000 photo gives
        // 4000, then 2000, then 1000, so inSampleSize is 4 and the bitmap is 1000x750.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_DECODE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    private void save() {
        // The timestamp gives each saved crop its own name in the cache directory.
        File file = new File(getCacheDir(), "clip_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG quality 90. The output is always an OUTPUT_SIZE square; the circle shape only
            // changes what ClipView draws.
            clipView.clip(OUTPUT_SIZE).compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            // A failed write keeps the screen open with a toast, so Done can be pressed again.
            ToastUtil.show(R.string.clip_image_unreadable);
            return;
        }
        // The caller reads the cache file's Uri from the result intent's data.
        setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        finish();
    }
}
