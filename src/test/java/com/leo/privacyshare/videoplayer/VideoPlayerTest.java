/*
 * Runs the VideoPlayer activity under Robolectric and checks its behaviour from the outside. The
 * tests cover a local file played, paused and seeked, a base resource or a file id downloaded into
 * the cache and then played, a file deleted on the server, turning with the accelerometer, and
 * pausing mid-download. Each test builds the activity, lets posted or background work finish by
 * idling the looper or polling through ViewerKit.waitFor, then asserts on the shadow VideoView or
 * on view state. The download tests first upload through ViewerKit, so the player fetches real
 * content that the test can read back and compare.
 */
package com.leo.privacyshare.videoplayer;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.leo.basesecret.R;
import com.leo.network.XBaseHeader;
import com.leo.network.XbaseRequestClient;
import com.leo.network.param.FileParam;
import com.leo.privacyshare.App;
import com.leo.privacyshare.base.ViewerKit;
import com.leo.privacyshare.basedetail.BaseResource;
import com.leo.privacyshare.utils.DateUtil;
import com.leo.privacyshare.utils.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

    /**
     * The component is set on the caller's intent, so tests pass only extras. setup runs create,
     * start and resume, and idling the main looper flushes posted work so views are settled before
     * any assertion.
     */
    private VideoPlayer open(Intent intent) {
        intent.setClass(App.getInstance(), VideoPlayer.class);
        VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return player;
    }

    /**
     * The shadow records the path handed to the VideoView and lets a test set a duration that
     * playback itself never provides.
     */
    private static ShadowVideoView video(VideoPlayer player) {
        return shadowOf((VideoView) player.findViewById(R.id.video_player));
    }

    /** Waits for the player to play the downloaded copy of the file; returns its path. */
    private static String downloaded(final VideoPlayer player, BaseResource file) throws Exception {
        // The path is set only after the download completes off the main thread, so it is polled
        // rather than read at once.
        ViewerKit.waitFor(() -> video(player).getVideoPath() != null);
        // The expected cache path is built from the resource's fileName, tying the download target
        // to that field.
        String path = FileUtil.getStorageRoot() + "/.XBaseGallery/cache/" + file.fileName;
        assertEquals(path, video(player).getVideoPath());
        assertEquals(View.VISIBLE, player.findViewById(R.id.video_player_layout).getVisibility());
        return path;
    }

    @Test
    public void playsPausesAndSeeksALocalFile() throws Exception {
        File file = ViewerKit.file("clip.mp4", new byte[]{0, 0, 0, 24});
        VideoPlayer player = open(new Intent().putExtra("filepath", file.getPath()));
        ShadowVideoView video = video(player);
        assertEquals(file.getPath(), video.getVideoPath());
        View button = player.findViewById(R.id.play_pause_button);
        button.performClick();
        assertTrue(player.videoView.isPlaying());
        button.performClick();
        assertFalse(player.videoView.isPlaying());
        // The duration must be set before seeking because the seek target is derived from it: 5000
        // is half of 10000, matching progress 50 on a bar whose maximum is 100.
        video.setDuration(10000);
        SeekBar bar = (SeekBar) player.findViewById(R.id.video_progress);
        bar.setProgress(50);
        // The seek happens when the thumb is released, so the test calls the listener method
        // directly after moving the bar.
        player.onStopTrackingTouch(bar);
        assertEquals(5000, player.videoView.getCurrentPosition());
    }

    @Test
    public void downloadsABaseVideoThenPlaysIt() throws Exception {
        BaseResource file = ViewerKit.upload(ViewerKit.newBase().getId(), ViewerKit.file("b.mp4", new byte[]{5, 6, 7}), 1);
        VideoPlayer player = open(new Intent().putExtra("extra_from", 1).putExtra("extra_base_resource", file));
        // The label is checked before the download is waited on, so its text does not depend on
        // the downloaded copy.
        assertEquals(DateUtil.formatDuration(2000), ((TextView) player.findViewById(R.id.video_length_tv)).getText().toString());
        // Reading the cached copy back and comparing it with the uploaded bytes proves the whole
        // file was written.
        assertArrayEquals(new byte[]{5, 6, 7}, Files.readAllBytes(new File(downloaded(player, file)).toPath()));
    }

    @Test
    public void fetchesAFileByIdAndShowsWhenItIsDeleted() throws Exception {
        BaseResource file = ViewerKit.upload(ViewerKit.newBase().getId(), ViewerKit.file("c.mp4", new byte[]{8}), 1);
        // extra_from 2 makes the player look the file up by id; while the file still exists, it
        // must play the cached copy.
        downloaded(open(new Intent().putExtra("extra_from", 2).putExtra("extra_file_id", file.fileId)), file);

        FileParam param = new FileParam();
        param.mFileId = file.fileId;
        // The delete call is blocking, so the file is gone on the server before the player is
        // opened again.
        XbaseRequestClient.Instance.getXBaseApiService().deleteFile(XBaseHeader.Instance.getHeadersMap(), param).toBlocking().first();
        final VideoPlayer player = open(new Intent().putExtra("extra_from", 2).putExtra("extra_file_id", file.fileId));
        // The deleted-content view appears only after the lookup returns, so the test polls for
        // it.
        ViewerKit.waitFor(() -> player.findViewById(R.id.delete_content).getVisibility() == View.VISIBLE);
        player.findViewById(R.id.delete_content).performClick();
        assertTrue(player.isFinishing());
    }

    @Test
    public void turnsWithTheDeviceAndLetsGoOfTheSensorWhenClosed() throws Exception {
        // The accelerometer must be registered with the shadow manager before the activity is
        // built, so the player can find it and listen to it.
        SensorManager sensors = (SensorManager) App.getInstance().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        File file = ViewerKit.file("turn.mp4", new byte[]{0, 0, 0, 24});
        ActivityController<VideoPlayer> controller = Robolectric.buildActivity(VideoPlayer.class,
                new Intent(App.getInstance(), VideoPlayer.class).putExtra("filepath", file.getPath())).setup();
        VideoPlayer player = controller.get();
        player.findViewById(R.id.full_screen_button).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());
        // held upside down, 2 degrees short of a half turn
        double angle = Math.toRadians(90 - 178);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[]{(float) -Math.cos(angle) * 9.8f, (float) Math.sin(angle) * 9.8f, 0}).build());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, player.getRequestedOrientation());
        // held upright, 3 degrees short of a full turn
        angle = Math.toRadians(90 - 357);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[]{(float) -Math.cos(angle) * 9.8f, (float) Math.sin(angle) * 9.8f, 0}).build());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, player.getRequestedOrientation());
        controller.pause().stop().destroy();
        // An empty listener list after destroy shows that the player unregisters from the sensor
        // during teardown.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void comingBackDuringTheDownloadStartsNoSecondOne() throws Exception {
        // Port 0 lets the system pick a free port. The server accepts a connection but never
        // answers, so the first download stays in flight.
        try (ServerSocket server = new ServerSocket(0)) {
            BaseResource file = new BaseResource();
            file.fileName = ViewerKit.unique("slow") + ".mp4";
            file.url = "http://127.0.0.1:" + server.getLocalPort() + "/" + file.fileName;
            ActivityController<VideoPlayer> controller = Robolectric.buildActivity(VideoPlayer.class,
                    new Intent(App.getInstance(), VideoPlayer.class).putExtra("extra_from", 1).putExtra("extra_base_resource", file)).setup();
            server.setSoTimeout(10000);
            // Holding the first connection open keeps the download pending while the activity is
            // paused and resumed.
            try (Socket first = server.accept()) {
                controller.pause().resume();
                // The shorter timeout bounds the wait for a duplicate request: accepting one fails
                // the test, and timing out is the pass.
                server.setSoTimeout(1000);
                try (Socket second = server.accept()) {
                    fail("a second download of the same file");
                } catch (SocketTimeoutException expected) {
                }
                // The activity is destroyed while the first socket is still open, before the try
                // blocks close it.
                controller.pause().stop().destroy();
            }
        }
    }
}
