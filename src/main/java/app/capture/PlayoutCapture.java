/*
 * Captures audio played by other apps through a MediaProjection and hands it to an AudioCallback
 * sink in frames. configure sets the encoding, channels and rate before start. start asks
 * ProjectionManager for a projection; its callback builds an AudioRecord with a playback-capture
 * config (Android 10 and up) and a thread that reads buffers and forwards them while the inherited
 * state is 1. pause moves state between 1 and 2 without stopping the reads. stop sets state to 0,
 * ends the thread, and releases the recorder and the projection.
 */
package app.capture;

import android.app.Activity;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.util.Log;

import core.AudioFrame;
import core.CaptureBase;

import callback.AudioCallback;
import callback.ProjectionCallback;

import config.AudioConfig;

import util.ProjectionManager;

import java.util.Arrays;
import java.util.Map;

/*
 *音频采集
 * */
public class PlayoutCapture extends CaptureBase {

    private AudioCallback sink;
    private Activity activity;

    private Thread captureThread;
    /**
     * Loop flag for the read thread; it is volatile because stop writes it from another thread.
     */
    private volatile boolean running;

    /**
     * These are the AudioConfig defaults until configure replaces them; entry 0 of each table is
     * the mono entry the frame code checks.
     */
    private int encoding = AudioConfig.encodings[0];
    private int channelConfig = AudioConfig.channelConfigs[0];
    private int channelMask = AudioConfig.channelMasks[0];
    private int sampleRate = AudioConfig.sampleRates[4];
    private AudioRecord audioRecord;

    public PlayoutCapture(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void setSink(AudioCallback sink) {
        this.sink = sink;
    }


    @Override
    public void stop() {
        // 状态: 0 空闲, 1 采集中, 2 暂停
        synchronized (state) {
            // An idle capture makes repeated stop calls do nothing.
            if (state.get() == 0) {
                return;
            }
            state.set(0);
        }

        // Clearing running ends the read loop once its current read returns.
        running = false;

        // 在采集线程中调用时不等待自身结束
        if (captureThread != null && captureThread != Thread.currentThread()) {
            try {
                // The join keeps the recorder from being released while the thread may still be
                // reading it.
                captureThread.join();
            } catch (InterruptedException e) {
                Log.e("PlayoutCapture", "Error stopping the imageReaderThread::::::::" + e.getMessage());
            }
        }
        captureThread = null;


        // audioRecord is null if the builder failed or start never reached its callback.
        if (audioRecord != null) {
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        }

        // Hands back the shared projection, as ScreenCapture.stop also does.
        ProjectionManager.getInstance().release();


        Log.d("PlayoutCapture", "mediaProjection = " + (ProjectionManager.getInstance().getProjection() != null));
        Log.d("PlayoutCapture", "PlayoutCapture released:::::");
    }


    /**
     * true moves a running capture to 2, false a paused one back to 1. In state 0 nothing changes.
     */
    public void pause(boolean pause) {
        // 在采集中(1)和暂停(2)之间切换
        synchronized (state) {
            int oldState = state.get();
            if (oldState == 1 || oldState == 2) {
                state.set(pause ? 2 : 1);
            }
        }
    }

    /**
     * "encodings" and "sampleRate" must be present and numeric, or parseInt throws. "channelNum"
     * is optional. The value 2 switches to the second channel entries and 1 to the first; any other
     * value keeps the current ones.
     */
    public void configure(Map<String, String> config) {
        encoding = Integer.parseInt(config.get("encodings"));
        String channelNumString = config.get("channelNum");
        if (channelNumString != null && !"".equals(channelNumString)) {
            int channelNum = Integer.parseInt(channelNumString);
            if (channelNum == 2) {
                channelConfig = AudioConfig.channelConfigs[1];
                channelMask = AudioConfig.channelMasks[1];
            } else if (channelNum == 1) {
                channelConfig = AudioConfig.channelConfigs[0];
                channelMask = AudioConfig.channelMasks[0];
            }
        }
        sampleRate = Integer.parseInt(config.get("sampleRate"));

    }

    /**
     * A running capture returns at once; a paused one resumes by setting 1, without a new
     * projection request.
     */
    public void start() {
        synchronized (state) {
            if (state.get() == 1) {
                return;
            } else if (state.get() == 2) {
                state.set(1);
                return;
            }
        }
        // The recorder and the thread are built only inside this callback, so start returns before
        // capture begins.
        ProjectionManager.getInstance().requestProjection(activity, new ProjectionCallback() {
            @Override
            public void onProjectionAvailable(MediaProjection mediaProjection) {

                if (null == mediaProjection){
                    Log.d("PlayoutCapture","mediaProjection = null::::::");
                    return;
                }
                ProjectionManager.getInstance().reset();

                int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, encoding);
                // Twice the minimum serves as both the read request and the thread's array size,
                // e.g. a minimum of 3840 bytes gives 7680-byte reads.
                int bufferSize = 2 * minBufferSize;

                AudioFormat audioFormat = new AudioFormat.Builder()
                        .setEncoding(encoding)
                        .setSampleRate(sampleRate)
                        .setChannelMask(channelMask)
                        .build();

                // AudioPlaybackCaptureConfiguration exists from API 29; below that audioRecord
                // stays null and the check further down fails the start.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                    // Only playback tagged as media, unknown or game usage is captured.
                    AudioPlaybackCaptureConfiguration config = new AudioPlaybackCaptureConfiguration
                            .Builder(mediaProjection)
                            .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                            .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                            .addMatchingUsage(AudioAttributes.USAGE_GAME)
                            .build();
                    try {
                        audioRecord = new AudioRecord.Builder()
                                .setAudioFormat(audioFormat)
                                .setAudioPlaybackCaptureConfig(config)
                                .build();
                    }catch (Exception e){
                        // A failed build leaves audioRecord null, and the null check below then
                        // sets state to 0.
                        Log.e("PlayoutCapture","AudioRecord create Fail :::" +e+"-"+e.getMessage());
                    }

                } else {
                    Log.e("PlayoutCapture", "Android version should be over 10.0::::::::");
                }


                // The loop body runs only because start sets running to true before
                // captureThread.start().
                captureThread = new Thread(() -> {

                    byte[] bytes = new byte[bufferSize];

                    while (running) {

                        // A negative size is an error code; it skips delivery and ends the loop.
                        int size = audioRecord.read(bytes, 0, bufferSize);

                        // The thread stops the capture itself; stop skips the join on its own
                        // thread, and since state is now 0 the loop reaches the running check and
                        // exits.
                        if (activity.isDestroyed()){
                            Log.e("PlayoutCapture", "PlayoutCapture with ActivityDestroyed stop ");
                            stop();
                        }


                        // While paused, reads go on and their data is dropped, so the recorder
                        // keeps draining; continue re-checks running.
                        synchronized (state) {
                            if (state.get() != 1) {
                                continue;
                            }
                        }
                        if (size >= 0) {

                            AudioFrame audioFrame = new AudioFrame();

                            // Channel count follows the mask chosen by configure; an unknown mask
                            // leaves the frame's default.
                            if (channelMask == AudioConfig.channelMasks[0]) {
                                audioFrame.channelCount = 1;
                            } else if (channelMask == AudioConfig.channelMasks[1]) {
                                audioFrame.channelCount = 2;
                            }

                            audioFrame.sampleRate = sampleRate;
                            // The same array is passed with every full frame and overwritten by the
                            // next read. A sink that keeps data must copy it before returning.
                            audioFrame.data = size == bytes.length ? bytes : Arrays.copyOf(bytes, size);

                            if (sink != null) {
                                sink.onAudioFrame(audioFrame);
                            }


                        } else {
                            Log.e("PlayoutCapture", "PlayoutCapture read error " + size);
                            break;
                        }
                    }


                });

                // captureThread was just assigned, so this branch comes from a recorder that was
                // not built; state 0 lets a later start try again.
                if (null == audioRecord || null == captureThread) {
                    state.set(0);
                    Log.e("PlayoutCapture", "PlayoutCapture failed to start");
                } else {

                    // The recorder starts before the thread so its first read has a live source;
                    // state becomes 1 last, and reads before that are dropped.
                    audioRecord.startRecording();
                    running = true;
                    captureThread.start();
                    state.set(1);
                    // A recorder that did not reach the recording state is only logged; state
                    // stays 1.
                    if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                        Log.e("PlayoutCapture", "PlayoutCapture start recording failed.");
                    }

                }

            }
        }) ;
    }




}
