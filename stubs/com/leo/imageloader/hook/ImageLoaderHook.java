/*
 * Stand-in for the maker's image loader (not served here): the downloader through which every
 * image the app names is read. Plain file:, content:, http: and drawable: URIs go to Universal
 * Image Loader's own downloader; the app's schemes (core.ImageSource.Scheme) are read here:
 * networkcrypto: a server file (its URL is a file: URL), decrypted when in ImageCryptor's format;
 * blur: the same image, blurred; crypto: a vault file, decrypted likewise; thumbnailimage://id a
 * MediaStore image's thumbnail; thumbnail://id and voidefile://path a frame of a video.
 */
package com.leo.imageloader.hook;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import com.leo.appmaster.cloud.crypto.ImageCryptor;
import com.leo.imageloader.core.ImageSource;
import com.leo.privacyshare.App;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageLoaderHook extends BaseImageDownloader {

    /** A blurred image is first decoded to at most this many pixels a side. */
    private static final int BLUR_SOURCE_SIZE = 512;
    /** ... then halved this many times and enlarged back, which smears out its detail. */
    private static final int BLUR_HALVINGS = 4;

    public ImageLoaderHook() {
        super(App.getInstance());
    }

    @Override
    protected InputStream getStreamFromOtherSource(String imageUri, Object extra) throws IOException {
        ImageSource.Scheme scheme = ImageSource.Scheme.ofUri(imageUri);
        if (scheme == null) {
            return super.getStreamFromOtherSource(imageUri, extra);
        }
        ContentResolver resolver = context.getContentResolver();
        switch (scheme) {
            case CRYPTO:
                return ImageCryptor.openDecrypted(scheme.crop(imageUri));
            case NETWORK_CRYPTO:
                return ImageCryptor.openDecrypted(filePath(imageUri));
            case BLUR:
                return blur(ImageCryptor.openDecrypted(filePath(imageUri)));
            case THUMBNAIL_IMAGE: {
                long id = Long.parseLong(scheme.crop(imageUri));
                Bitmap thumbnail = MediaStore.Images.Thumbnails.getThumbnail(resolver, id,
                        MediaStore.Images.Thumbnails.MINI_KIND, null);
                if (thumbnail != null) {
                    return encode(thumbnail);
                }
                // No thumbnail: the image itself, which the loader scales down to the target size.
                return resolver.openInputStream(
                        ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id));
            }
            case THUMBNAIL: {
                long id = Long.parseLong(scheme.crop(imageUri));
                Bitmap thumbnail = MediaStore.Video.Thumbnails.getThumbnail(resolver, id,
                        MediaStore.Video.Thumbnails.MINI_KIND, null);
                if (thumbnail != null) {
                    return encode(thumbnail);
                }
                return videoFrame(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id), null);
            }
            case VIDEO_FILE:
                return videoFrame(null, scheme.crop(imageUri));
            default:
                // file:/path, a form Universal Image Loader reads only with two slashes.
                return new FileInputStream(filePath(imageUri));
        }
    }

    /**
     * The file of a file: URI, or of "networkcrypto" or "blur" + a server URL from its ':' on: the
     * server's URLs are file: URLs, with one or three slashes, their path maybe percent-encoded.
     */
    private static String filePath(String imageUri) {
        return Uri.parse("file" + imageUri.substring(imageUri.indexOf(':'))).getPath();
    }

    private static InputStream blur(InputStream in) throws IOException {
        byte[] data;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            IoUtils.copyStream(in, bytes, null);
            data = bytes.toByteArray();
        } finally {
            IoUtils.closeSilently(in);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > BLUR_SOURCE_SIZE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap source = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (source == null) {
            throw new IOException("Not an image");
        }
        // Each halving averages 2x2 pixels; enlarging the small copy back smooths between them.
        Bitmap small = source;
        for (int i = 0; i < BLUR_HALVINGS; i++) {
            small = Bitmap.createScaledBitmap(small, Math.max(1, small.getWidth() / 2),
                    Math.max(1, small.getHeight() / 2), true);
        }
        return encode(Bitmap.createScaledBitmap(small, source.getWidth(), source.getHeight(), true));
    }

    /** A frame of the video at the content URI, or else at the file path. */
    private InputStream videoFrame(Uri uri, String path) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri != null) {
                retriever.setDataSource(context, uri);
            } else {
                retriever.setDataSource(path);
            }
            Bitmap frame = retriever.getFrameAtTime();
            if (frame == null) {
                throw new IOException("No frame in " + (uri != null ? uri : path));
            }
            return encode(frame);
        } catch (RuntimeException e) {
            throw new IOException("Cannot read the video " + (uri != null ? uri : path), e);
        } finally {
            retriever.release();
        }
    }

    private static InputStream encode(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return new ByteArrayInputStream(out.toByteArray());
    }
}
