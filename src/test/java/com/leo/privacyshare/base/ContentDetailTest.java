package com.leo.privacyshare.base;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.leo.basesecret.R;
import com.leo.network.XBaseHeader;
import com.leo.network.XbaseRequestClient;
import com.leo.network.param.FileParam;
import com.leo.privacyshare.basedetail.BaseResource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;
import uk.co.senab.photoview.PhotoView;

import static com.leo.privacyshare.base.ViewerKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContentDetailTest {

    private ContentDetailActivity open(BaseResource file) {
        Intent intent = new Intent(app(), ContentDetailActivity.class).putExtra("extra_base_resource", file);
        ContentDetailActivity activity = Robolectric.buildActivity(ContentDetailActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void showsASharedImageZoomableAndAGifAnimated() throws Exception {
        String baseId = newBase().getId();
        final ContentDetailActivity image = open(upload(baseId, png("wide.png"), 0));
        final PhotoView wide = (PhotoView) image.findViewById(R.id.zoom_image_view2);
        waitFor(() -> wide.getDrawable() != null);
        assertTrue(wide.canZoom());
        assertEquals(View.GONE, image.findViewById(R.id.sv).getVisibility());

        File gif = new File(app().getCacheDir(), unique("g") + ".gif");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "gif", gif);
        ContentDetailActivity animated = open(upload(baseId, gif, 3));
        final GifImageView view = (GifImageView) animated.findViewById(R.id.gif_iv);
        waitFor(() -> view.getVisibility() == View.VISIBLE);
        assertTrue(view.getDrawable() instanceof GifDrawable);
        view.performClick();
        assertTrue(animated.isFinishing());
    }

    @Test
    public void aFileDeletedOnTheServerShowsTheDeletedView() throws Exception {
        BaseResource file = upload(newBase().getId(), png("gone.png"), 0);
        FileParam param = new FileParam();
        param.mFileId = file.fileId;
        XbaseRequestClient.Instance.getXBaseApiService().deleteFile(XBaseHeader.Instance.getHeadersMap(), param).toBlocking().first();
        final ContentDetailActivity activity = open(file);
        waitFor(() -> activity.findViewById(R.id.delete_content).getVisibility() == View.VISIBLE);
    }
}
