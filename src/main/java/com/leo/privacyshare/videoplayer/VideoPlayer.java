/*
 * Plays one video full screen, taking it from one of three sources picked by the "extra_from"
 * extra: a local path (0), a serialized BaseResource (1), or a file id looked up over the network
 * (2). For a resource, it shows a thumbnail and download overlay, looks for the file in a Download
 * folder and then a cache folder under the storage root, and downloads into the cache only if
 * neither has it. Once a path is known, preparePlayback starts the video. One main-thread Handler
 * runs both a self-repeating progress poller and a delayed task that hides the controller.
 * Vertical swipes set the music volume, a receiver mirrors outside volume changes, and an
 * orientation listener plus the full-screen button switch between landscape and portrait using two
 * pending flags.
 */
package com.leo.privacyshare.videoplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.leo.imageloader.ImageLoader;
import com.leo.imageloader.core.FailReason;
import com.leo.imageloader.core.ImageLoadListener;
import com.leo.network.OkJson;
import com.leo.network.XbaseSubscriber;
import com.leo.basesecret.R;
import com.leo.privacyshare.basedetail.BaseResource;
import com.leo.privacyshare.chat.message.MessageApi;
import com.leo.privacyshare.net.NetConstant;
import com.leo.privacyshare.sdk.Analytics;
import com.leo.privacyshare.ui.activity.BaseActivity;
import com.leo.privacyshare.utils.DateUtil;
import com.leo.privacyshare.utils.DownloadTask;
import com.leo.privacyshare.utils.FileUtil;
import com.leo.privacyshare.utils.Logger;
import com.leo.privacyshare.widget.LeoVideoView;
import com.leo.privacyshare.widget.RoundProgressBar;

import java.io.File;

public class VideoPlayer extends BaseActivity implements View.OnClickListener,SeekBar.OnSeekBarChangeListener {
    AudioManager audioManager;
    LeoVideoView videoView;
    SeekBar progressBar;
    ImageView playPauseButton;
    private ImageView fullScreenButton;
    private ImageView backButton;
    private RelativeLayout controllerLayer;
    private TextView playTimeView;
    TextView videoDurationView;
    private TextView volumeIndicator;
    private ViewGroup volumeController;
    private GestureDetector gestureDetector;
    /**
     * maxVolume and currentVolume are music-stream steps, and volumeLevel is their ratio from 0 to
     * 1. For example, 7 of 15 steps gives about 0.466, which the label shows as 46%.
     */
    private int maxVolume;
    private int currentVolume;
    private float volumeLevel;
    private String filePath;

    private View videoInfoLayout;

    BaseResource resource;

    private DownloadTask downloader;

    private ImageView videoThumbnail;
    private View videoPlayerLayout;
    private RoundProgressBar progressRing;
    private TextView videoSizeView;
    private TextView videoLengthView;

    View downloadingView;
    View deleteContentView;

    private View downloadRetryView;

    private VolumeReceiver volumeReceiver = new VolumeReceiver();

    /**
     * isFullScreen records which way the full-screen button last switched. fullScreenRequested,
     * once set by the button, lets the orientation listener react even when the requested
     * orientation is not landscape.
     */
    boolean isFullScreen = false;
    boolean fullScreenRequested = false;

    /**
     * The listener may request portrait only while isLandscapePending is true, and landscape only
     * while isPortraitPending is true. Each switch flips the pair, so a tilt fires once until the
     * phone turns the other way.
     */
    boolean isPortraitPending = true;
    boolean isLandscapePending = true;

    private OrientationEventListener orientationListener;

    private boolean isControllerShown;

    private long lastEventTime = 0;

    /**
     * Starts at 0, so the first preparePlayback sets the video path. onPause sets it to 4, which
     * makes a later onPrepared leave the video paused at the start.
     */
    int playState = 0;

    /**
     * Delay in milliseconds after which the controller fades out once shown, or after a seek ends.
     */
    long hideDelayMs = 3000;

    /**
     * 0 means a local file path, 1 a serialized resource, 2 a file id to fetch. A missing extra
     * defaults to 0.
     */
    private int sourceType = 0;

    private String fileId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before setContentView so the layout is laid out with the status bar already hidden.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.video_player_layout);
        Intent intent = getIntent();
        sourceType = intent.getIntExtra("extra_from",0);

        // Each source fills a different field. Only that field is read later: filePath in
        // onResume, resource in loadVideoInfo and the download lookup, and fileId in the network
        // request.
        switch (sourceType) {
            case 0:
                filePath = intent.getStringExtra("filepath");
                break;
            case 1:
                resource = (BaseResource)intent.getSerializableExtra("extra_base_resource");
                Analytics.track("content_vid_show");
                break;
            case 2:
                fileId = intent.getStringExtra("extra_file_id");
                break;
            default:
                break;
        }

        initUI();
    }

    private void initUI() {
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        videoView = (LeoVideoView)findViewById(R.id.video_player);

        playPauseButton = (ImageView)findViewById(R.id.play_pause_button);
        playPauseButton.setOnClickListener(this);

        backButton = (ImageView)findViewById(R.id.back_button);
        backButton.setOnClickListener(this);

        controllerLayer = (RelativeLayout) findViewById(R.id.controller_layer);

        progressBar = (SeekBar)findViewById(R.id.video_progress);
        progressBar.setOnSeekBarChangeListener(this);

        fullScreenButton = (ImageView)findViewById(R.id.full_screen_button);
        fullScreenButton.setOnClickListener(this);

        playTimeView = (TextView) findViewById(R.id.play_time_tv);
        videoDurationView = (TextView) findViewById(R.id.video_duration_tv);

        // Loops the video on completion. Restarting progressUpdater is needed because it stops
        // re-posting itself as soon as isPlaying() turns false.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                videoView.seekTo(0);
                progressBar.setProgress(0);
                videoView.start();
                handler.post(progressUpdater);
                playPauseButton.setImageResource(R.drawable.video_pause_selector);
            }
        });

        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // The float cast keeps the fraction. Integer division would give 0 for any volume below
        // the maximum.
        volumeLevel = currentVolume / (float) maxVolume;
        Logger.info("VideoPlayer", "[initUI] mVolume = "+ volumeLevel);
        volumeIndicator = (TextView)findViewById(R.id.volume_indicator);
        // The percentage is truncated, not rounded: 0.466 becomes 46.
        volumeIndicator.setText((int) (volumeLevel *100) + "%");

        volumeController = (ViewGroup) findViewById(R.id.volume_controller);
        gestureDetector = new GestureDetector(this, new GestureHandler());

        IntentFilter filter = new IntentFilter("android.media.VOLUME_CHANGED_ACTION");
        // Registered here and unregistered in onDestroy, so each activity instance holds exactly
        // one registration.
        registerReceiver(volumeReceiver, filter);

        videoPlayerLayout = findViewById(R.id.video_player_layout);
        downloadingView = findViewById(R.id.down_video_view);
        progressRing = (RoundProgressBar) findViewById(R.id.roundProgressBar);
        videoInfoLayout = findViewById(R.id.video_info_layout);
        videoLengthView = (TextView) findViewById(R.id.video_length_tv);
        videoSizeView = (TextView) findViewById(R.id.video_size_tv);

        downloadRetryView = findViewById(R.id.download_retry);
        videoThumbnail = (ImageView) findViewById(R.id.video_iv);
        downloadRetryView.setOnClickListener(this);

        deleteContentView = findViewById(R.id.delete_content);

        // For a resource, the info overlay is shown now and the download lookup starts in
        // onResume. For a file id, the overlay is shown and lookup waits until FileInfoListener
        // has fetched the resource.
        if (sourceType == 1) {
            loadVideoInfo();
        } else if (sourceType == 2){
            downloadingView.setVisibility(View.VISIBLE);
            videoPlayerLayout.setVisibility(View.GONE);
            MessageApi.Instance.getFile(fileId, new FileInfoListener());
        }

        // The empty listener makes the overlay clickable, so taps on it are consumed instead of
        // reaching views underneath.
        downloadingView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    });

        orientationListener = new OrientationEventListener(VideoPlayer.this) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Sensor readings are ignored unless landscape is the current request or the
                // full-screen button has been pressed at least once since the listener last reset
                // it.
                if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE && !fullScreenRequested) return;

                int requestedOrientation = -1;
                // Angles are sensor degrees, and -1 (device lying flat) matches no branch. Near 0
                // or 360 requests portrait, near 90 reverse landscape, near 180 reverse portrait,
                // and near 270 landscape. Each window is only 5 to 6 degrees wide. For example,
                // after the button requests landscape (isPortraitPending false), a reading of 3
                // with isLandscapePending true requests portrait and flips the flags.
                if (orientation >= 0 && orientation <= 5 && isLandscapePending) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    isLandscapePending = false;
                    isPortraitPending = true;
                } else if (orientation >= 175 && orientation <= 180 && isLandscapePending) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                } else if (orientation >= 90 && orientation <= 95 && isPortraitPending) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                } else if (orientation >= 265 && orientation <= 270 && isPortraitPending) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    isPortraitPending = false;
                    isLandscapePending = true;
                } else if (orientation >= 355 && orientation < 360 && isLandscapePending) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    isLandscapePending = false;
                    isPortraitPending = true;
                }

                // Requesting only when the value differs avoids repeat calls while the sensor
                // keeps reporting angles inside the same window.
                if (requestedOrientation != -1 && requestedOrientation != getRequestedOrientation()) {
                    // Clearing both flags means that later readings fail the early-return check,
                    // because reverse landscape is neither LANDSCAPE nor button-requested. The
                    // listener stays idle until the button is pressed again.
                    if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                        isFullScreen = false;
                        fullScreenRequested = false;
                    }
                    setRequestedOrientation(requestedOrientation);
                }
            }
        };
        orientationListener.enable();

    }

    /**
     * Always shows the download overlay in place of the player. Length, size and thumbnail appear
     * only when the resource has a positive duration.
     */
    final void loadVideoInfo() {
        downloadingView.setVisibility(View.VISIBLE);
        videoPlayerLayout.setVisibility(View.GONE);
        if (resource.duration > 0) {
            videoInfoLayout.setVisibility(View.VISIBLE);
            videoLengthView.setText(DateUtil.formatDuration(resource.duration));
            videoSizeView.setText(FileUtil.formatSize(resource.size));
            String url = resource.thumbUrl;
            // Keeps the first colon and everything after it, and replaces the part before it with
            // "networkcrypto". The loader receives the same address under that scheme.
            String changed = "networkcrypto" + url.substring(url.indexOf(':'));

            ImageLoader.getInstance().loadImage(changed, new ImageLoadListener() {
                @Override
                public void onLoadingStarted(String s, View view) {
                    // The placeholder is shown while loading. Failure and cancel do nothing, so
                    // the placeholder stays on a failed load.
                    videoThumbnail.setImageResource(R.drawable.photo_bg_loading);
                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    videoThumbnail.setImageBitmap(bitmap);
                }

                @Override
                public void onLoadingCancelled(String s, View view) {

                }
            });
        } else {
            videoInfoLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 手指在屏幕上移动的时候隐藏或者显示
     */
    private void setVolumeControllerVisible(boolean visible) {
        // INVISIBLE rather than GONE keeps the controller's space in the layout while it is
        // hidden.
        volumeController.setVisibility(visible ?
                                               View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // filePath is non-empty for a local source, or after a lookup or download has found the
        // file, so returning to the activity goes straight to playback. For a resource, the lookup
        // starts only while no downloader exists, which keeps a running download from being
        // started twice.
        if (!TextUtils.isEmpty(filePath)) {
            preparePlayback();
        } else if (sourceType == 1 && downloader == null) {
            startDownloadOrLoad();
        }
    }

    private void preparePlayback() {
        // The icon follows the requested orientation, so it shows the exit icon only while
        // landscape is requested.
        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            fullScreenButton.setImageResource(R.drawable.full_button_selector);
        } else {
            fullScreenButton.setImageResource(R.drawable.no_full_selector);
        }

        // Only the first call sets the path and the prepared listener. Later calls skip
        // preparation and just show the controller.
        if (playState == 0) {
            videoView.setVideoPath(filePath);
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // If onPause set state 4 before preparation finished, the video stays at 0
                    // with the play icon. The duration label is filled only on the playing branch.
                    if (playState != 4) {
                        videoDurationView.setText(DateUtil.formatDuration(videoView.getDuration()));
                        mp.start();
                        playPauseButton.setImageResource(R.drawable.video_pause_selector);
                    } else {
                        playPauseButton.setImageResource(R.drawable.video_play_selector2);
                        mp.seekTo(0);
                    }

                    // Prepared is when progress polling begins and when the first auto-hide is
                    // scheduled.
                    handler.post(progressUpdater);
                    handler.postDelayed(hideControllerTask, hideDelayMs);
                }
            });
        } else if (playState == 3) {
            videoView.start();
        }

        // Any pending hide is cancelled first. setControllerVisible posts a new hide only if the
        // controller was hidden, so an already visible controller stays up with no timer until
        // something reposts one.
        handler.removeCallbacks(hideControllerTask);
        setControllerVisible(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Marks the activity as paused for the prepared callback and resets the seek bar to 0.
        playState = 4;
        progressBar.setProgress(0);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reads the current resource configuration and swaps the full-screen icon to match
        // portrait or landscape.
        int config = getResources().getConfiguration().orientation;
        if (config == Configuration.ORIENTATION_PORTRAIT) {
            fullScreenButton.setImageResource(R.drawable.full_button_selector);
        } else if (config == Configuration.ORIENTATION_LANDSCAPE) {
            fullScreenButton.setImageResource(R.drawable.no_full_selector);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the player, unregisters the volume receiver registered in initUI, stops sensor
        // callbacks, and cancels any running download.
        videoView.stopPlayback();
        unregisterReceiver(volumeReceiver);
        orientationListener.disable();

        if (downloader != null) {
            downloader.cancel();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Polling stops during a drag so the thumb isn't pulled back to the playback position. The
        // auto-hide is also held off until the drag ends.
        handler.removeCallbacks(progressUpdater);

        handler.removeCallbacks(hideControllerTask);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The bar is a 0-100 percentage converted to milliseconds. For example, a 120000 ms video
        // at progress 25 seeks to 120000*25/100 = 30000.
        videoView.seekTo(videoView.getDuration() * seekBar.getProgress() /100);
        // Polling resumes only while playing, so a paused video keeps the thumb where the user
        // released it.
        if (videoView.isPlaying()) {
            handler.post(progressUpdater);

        }
        handler.postDelayed(hideControllerTask, hideDelayMs);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.play_pause_button:
                // Any play or pause tap brings the controller back. The poller is stopped on pause
                // and re-posted on play, because it does not restart by itself.
                setControllerVisible(true);
                if (videoView.isPlaying()) {
                    videoView.pause();
                    handler.removeCallbacks(progressUpdater);
                    playPauseButton.setImageResource(R.drawable.video_play_selector2);
                } else {
                    videoView.start();
                    handler.post(progressUpdater);
                    playPauseButton.setImageResource(R.drawable.video_pause_selector);
                }
                break;
            case R.id.full_screen_button:
                // Arms the orientation listener even when the new request is portrait.
                fullScreenRequested = true;
                if (!isFullScreen) {
                    // Clearing isPortraitPending stops the listener from re-requesting landscape
                    // while the phone sits near 270 degrees.
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    isFullScreen = true;
                    isPortraitPending = false;
                } else {
                    // Clearing isLandscapePending blocks the listener's portrait branches.
                    // isPortraitPending is left as it was.
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    isFullScreen = false;
                    isLandscapePending = false;
                }
                break;
            case R.id.back_button:
                this.finish();
                break;

            case R.id.delete_content:
                finish();
                break;
            case R.id.download_retry:
                // Hides the retry view and restarts the existing download task, which the error
                // state of downloadListener left in place.
                downloadRetryView.setVisibility(View.GONE);
                downloader.start();
                break;
            default:
                break;
        }
    }

    /**
     * Created in a field initializer while the activity is built on the main thread, so every
     * posted runnable runs on the UI thread.
     */
    Handler handler = new Handler();

    /**
     * Computes the percentage in float. For example, position 30000 of 120000 gives 0.25*100 = 25.
     * It re-posts itself every 50 ms only while playing, so a pause or completion ends the loop,
     * and each restart must post it again.
     */
    Runnable progressUpdater = new Runnable() {
        public void run() {
            if (videoView.isPlaying()) {
                progressBar.setProgress((int) ( (float) videoView.getCurrentPosition() / videoView.getDuration() * 100));
                playTimeView.setText(DateUtil.formatDuration(videoView.getCurrentPosition()));
                handler.postDelayed(progressUpdater, 50);
            }
        }
    };

    /**
     * isControllerShown changes at once, even though hiding finishes 300 ms later. Showing fades
     * in and schedules the auto-hide only when the layer was not already visible. Hiding fades out
     * and then sets GONE after the 300 ms fade.
     */
    private void setControllerVisible(boolean visible) {
        isControllerShown = visible;
        if (visible) {
            if (controllerLayer.getVisibility() != View.VISIBLE) {
                controllerLayer.setVisibility(View.VISIBLE);
                controllerLayer.animate().alpha(1.0f).setDuration(300).start();
                handler.removeCallbacks(hideControllerTask);
                handler.postDelayed(hideControllerTask, hideDelayMs);
            }
        } else {
            if (controllerLayer.getVisibility() == View.VISIBLE) {
                controllerLayer.animate().alpha(0.0f).setDuration(300).start();
                controllerLayer.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        controllerLayer.setVisibility(View.GONE);
                    }
                }, 300);
            }
        }
    }

    Runnable hideControllerTask = new Runnable() {
        @Override
        public void run() {
            setControllerVisible(false);
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Lifting the finger hides the volume overlay that a swipe showed. Every event, including
        // that one, still goes to the gesture detector.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            setVolumeControllerVisible(false);
        }
        return gestureDetector.onTouchEvent(event);
    }

    final class VolumeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // currentVolume is not updated here, so the comparison is against the value read in
            // initUI or set by the last swipe.
            if (intent.getAction().equals("android.media.VOLUME_CHANGED_ACTION")) {
                int newVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                if (newVol != currentVolume) {
                    volumeLevel = newVol / (float) maxVolume;
                    Logger.info("VideoPlayer", "[onReceive] mVolume = "+ volumeLevel);
                    volumeIndicator.setText((int) (volumeLevel*100) + "%");
                }
            }
        }
    }

    final class GestureHandler implements GestureDetector.OnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            Logger.info("VideoPlayer", "onDown: " + e.getAction());
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            Logger.info("VideoPlayer", "onShowPress");
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Logger.info("VideoPlayer", "onSingleTapUp");
            // A tap toggles the controller. When hiding, the pending auto-hide is cancelled first
            // so it cannot run again later.
            if (isControllerShown) {
                handler.removeCallbacks(hideControllerTask);
                setControllerVisible(false);
            } else {
                setControllerVisible(true);
            }
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            Logger.info("VideoPlayer", "[onScroll] distanceY: " + distanceY + "; distanceX: " + distanceX);
            // Only clearly vertical swipes count, where |dy| is more than three times |dx|.
            // distanceY is positive when the finger moves up, so swiping up raises the volume.
            if (Math.abs(distanceY) > Math.abs(distanceX)* 3) {
                setVolumeControllerVisible(true);
                // Divided by 10 and then by 100, each pixel moves the fraction by 0.001. For
                // example, 20 px adds 0.02, or 2%, and the result is clamped to the range 0 to 1.
                float step = distanceY / 10;
                float newVol = Math.min(Math.max(volumeLevel + (step / 100), 0), 1);
                volumeLevel = newVol;
                Logger.info("VideoPlayer", "step = "+ step + "; newVol = " +newVol);
                volumeIndicator.setText( (int) (newVol*100) + "%");
                // The fraction is truncated to a stream step. For example, 0.5 of 15 gives step 7.
                // Flag 0 sets the volume without showing the system volume UI.
                currentVolume = (int) (newVol * maxVolume);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
            }
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
    }

    /**
     * State changes drive the download overlay, and byte-level onProgress is ignored. On
     * completion, the file is resolved again through getCacheFile, played, and the task released.
     * The downloader field stays non-null, so onResume does not start a new lookup.
     */
    private DownloadTask.DownloadListener downloadListener = new DownloadTask.DownloadListener() {
        @Override
        public void onProgress(long progress, long total) {

        }

        @Override
        public void onStateChanged(DownloadTask downloadTask) {
            if (downloadTask.getState() == DownloadTask.DownloadState.COMPLETED) {
                progressRing.setProgress(100);
                progressRing.setVisibility(View.INVISIBLE);

                filePath = getCacheFile(resource).getAbsolutePath();
                preparePlayback();
                downloadingView.setVisibility(View.GONE);

                videoPlayerLayout.setVisibility(View.VISIBLE);
                downloader.release();
            } else if (downloadTask.getState() == DownloadTask.DownloadState.DOWNLOADING) {
                // Either size being 0 skips the update, which avoids dividing by zero before the
                // total is known.
                if (downloadTask.getDownloadedSize() == 0 || downloadTask.getTotalSize() == 0){
                }else{
                    // Computed in long arithmetic. For example, 5000000 of 20000000 bytes gives
                    // 5000000*100/20000000 = 25.
                    long progress = downloadTask.getDownloadedSize() * 100 /downloadTask.getTotalSize();
                    Logger.debug("VideoPlayer", "progress == " + progress);
                    progressRing.setProgress((int)progress);
                    progressRing.setVisibility(View.VISIBLE);
                }
            } else if (downloadTask.getState() == DownloadTask.DownloadState.ERROR) {
                // On error, the ring is hidden and the retry view is shown. Its click handler
                // restarts this same task.
                progressRing.setVisibility(View.INVISIBLE);
                downloadRetryView.setVisibility(View.VISIBLE);
            }
        }
    };

    /*
     * 如果没有在本地文件夹和缓存文件夹下找到对应文件。就下载文件
     */
    final void startDownloadOrLoad() {
        // The lookup order is the Download folder under fileName plus ".mp4.xtmv", then the cache
        // folder under the bare fileName. Only when both miss does it download into the cache
        // under the bare name. mkdirs makes sure both folders exist, and its result is not
        // checked.
        String stringDir = FileUtil.getStorageRoot() + "/.XBaseGallery/Download/";
        Logger.debug("VideoPlayer", "stringDir ==" + stringDir);
        File dir=new File(stringDir);
        if(!dir.exists()) {
            dir.mkdirs();
        }

        String fileName = resource.fileName + ".mp4.xtmv";
        Logger.debug("VideoPlayer","fileName ==" + fileName);
        boolean isExists = new File(stringDir + fileName).exists();
        if(!isExists){
            String cacheDir = FileUtil.getStorageRoot() + "/.XBaseGallery/cache/";
            Logger.debug("VideoPlayer","stringDir ==" + cacheDir);
            dir = new File(cacheDir);
            if(!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(cacheDir + resource.fileName);

            // A cached copy plays at once without creating a downloader, and filePath being set
            // sends later onResume calls straight to playback.
            if (file.exists()){
                filePath = file.getAbsolutePath();
                preparePlayback();
                downloadingView.setVisibility(View.GONE);

                videoPlayerLayout.setVisibility(View.VISIBLE);
            } else {
                Logger.debug("VideoPlayer","file path : " + file.getAbsolutePath());
                downloader = DownloadTask.create(resource.url, cacheDir, file.getName());
                downloader.setListener(downloadListener);
                downloader.start();
            }
        }else{
            // getCacheFile prefers the cache copy if one also exists, otherwise it returns this
            // Download file.
            filePath = getCacheFile(resource).getAbsolutePath();
            preparePlayback();
            downloadingView.setVisibility(View.GONE);

            videoPlayerLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the cache file when it exists, otherwise the Download path, even if that file is
     * missing too. Both callers reach it only after a file was found or a download completed.
     */
    private static File getCacheFile(BaseResource baseResource) {
        String cacheDir = FileUtil.getStorageRoot() + "/.XBaseGallery/cache/";
        String orignName = baseResource.fileName + ".mp4.xtmv";
        File file = new File(cacheDir + baseResource.fileName);
        if (!file.exists()) {
            String downloadDir = FileUtil.getStorageRoot() + "/.XBaseGallery/Download/";
            file = new File(downloadDir + orignName);
        }

        return file;
    }

    /**
     * Receives the file-info response for a file-id source. onNext sends a successful payload to
     * finish and a failure to error, with the reason parsed as an int code.
     */
    private class FileInfoListener extends XbaseSubscriber<OkJson<BaseResource>> implements
                                         NetConstant.NetRequestCallback {

        @Override
        public void onNext(OkJson<BaseResource> json) {
            super.onNext(json);
            if (json.ok) {
                finish(json.data, NetConstant.REQ_GET_FILE);
            } else {
                error(Integer.parseInt(json.reason), NetConstant.REQ_GET_FILE);
            }
        }

        @Override
        public void finish(Object object, int requestType) {
            // Skips all UI work once the activity is finishing, so a late response does not touch
            // a closing screen.
            if (!isFinishing()) {
                switch (requestType) {
                    case NetConstant.REQ_GET_FILE:
                        resource = (BaseResource) object;
                        if (resource != null) {
                            // Posting through the main-thread handler runs the lookup on the UI
                            // thread, where it changes views and starts playback.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    startDownloadOrLoad();
                                }
                            });
                        } else {
                            // A null payload is treated like a deleted file. The notice is shown,
                            // and tapping it closes the player.
                            videoPlayerLayout.setVisibility(View.GONE);
                            deleteContentView.setVisibility(View.VISIBLE);
                            deleteContentView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    VideoPlayer.this.finish();
                                }
                            });
                        }
                        break;

                    default:
                        break;
                }
            }
        }

        @Override
        public void error(int erroCode, int requestType) {
            // Every failure of this request shows the same deleted-content notice, whatever the
            // error code, and tapping it closes the activity.
            if (!isFinishing()) {
                switch (requestType) {
                    case NetConstant.REQ_GET_FILE:
                        videoPlayerLayout.setVisibility(View.GONE);
                        deleteContentView.setVisibility(View.VISIBLE);
                        deleteContentView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                VideoPlayer.this.finish();
                            }
                        });
                        break;
                }
            }
        }

    }

    @Override
    public void finish() {
        super.finish();
        // Applied right after finish so the closing uses no enter animation and the zoom-out exit
        // animation, on every path that ends the player.
        this.overridePendingTransition(0, R.anim.zoomfinishout);
    }

}
