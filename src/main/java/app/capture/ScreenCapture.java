/*
 * Captures the screen through a MediaProjection virtual display and passes frames to a
 * FrameCallback sink. start gets the projection, reads the screen metrics, watches decor layout
 * changes, starts a 1920x1080 SurfaceEncoder and points the virtual display at its input surface.
 * Encoded frames return through SurfaceEncoderCallback, which stamps the portrait content
 * rectangle on them. On an encoder error, rebuildSurface moves the display to an ImageReader whose
 * throttled RGBA frames are copied and sent while the inherited state is 1. stop releases the
 * display, reader, projection and encoder.
 */
package app.capture;

import static android.content.res.Configuration.ORIENTATION_LANDSCAPE;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import core.CaptureBase;
import core.EncodedFrame;

import callback.FrameCallback;
import callback.ProjectionCallback;

import logging.Logger;
import util.ProjectionManager;

import java.nio.ByteBuffer;
import java.util.Map;

/***
 *屏幕采集
 */

public class ScreenCapture extends CaptureBase {

    private FrameCallback sink;

    private Activity activity;

    /**
     * Capture size in pixels, set by configure. createVirtualDisplay and the content-rectangle
     * math read it, so configure must run before start.
     */
    private int width;
    private int height;
    private int densityDpi = 0;
    /**
     * Real screen size including the system bars, refreshed on every decor layout change so that
     * rotation updates the portrait content width.
     */
    private int screenWidth;
    private int screenHeight;

    public ScreenCapture(Activity activity) {
        this.activity = activity;
        // Its own looper runs the ImageReader callbacks and the delayed failure broadcast, off the
        // main thread.
        HandlerThread handlerThread = new HandlerThread("ScreenCapture");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        // Stored once so that removeLayoutListener removes the same instance addLayoutListener
        // added.
        layoutListener = this::onLayoutChanged;
        // The encoder size is fixed here and matches the 1920x1080 that configure assigns to width
        // and height.
        encoder = new SurfaceEncoder(1920, 1080, new SurfaceEncoderCallback());

    }

    private MediaProjection projection;
    private VirtualDisplay virtualDisplay;
    private ImageReader imageReader;
    private Surface surface;
    private final Handler handler;
    /**
     * Counts frames since the last rebuildSurface; the first 10 bypass the time throttle.
     */
    private int frameCount = 0;
    private long lastFrameTime = 0; // 上一次处理帧的时间戳
    private final long frameIntervalMs = 30; // 处理间隔 (毫秒)
    private View.OnLayoutChangeListener layoutListener;
    private SurfaceEncoder encoder;
    int rotation = 0;

    /**
     * state becomes 1 only when the display is created; a thrown or null result sets it to 0 and
     * posts the failure broadcast 500 ms later on the capture handler.
     */
    private void startVirtualDisplay(MediaProjection projection, Surface surface) {

        try {
            virtualDisplay = projection.createVirtualDisplay("ScreenRecording",
                    width, height, densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
                    surface,
                    null, null);

            state.set(1);
        } catch (Exception e) {
            Logger.info("ScreenCapture createVirtualDisplay error::::::::" + e.getMessage());
        }
        if (null == virtualDisplay) {
            Logger.info("ScreenCapture createVirtualDisplay fail::::::::" + Build.VERSION.SDK_INT);
            state.set(0);
            handler.postDelayed(this::sendVirtualDisplayFailure, 500);

        }

    }

    // 判断是否处理当前帧（用于优化性能）
    private boolean shouldProcessFrame() {
        // 帧计数增加
        if (++frameCount <= 10) {
            // lastFrameTime is not updated here, so the first timed check compares against the
            // mark from before the rebuild, or 0.
            return true;
        }
        // 检查时间间隔
        long currentTime = SystemClock.elapsedRealtime(); // 获取当前时间
        // After the first 10 frames, a frame passes only if 30 ms have passed since the last
        // accepted one, about 33 per second: with the mark at 1000 ms, frames at 1020 and 1029 are
        // dropped, and 1031 passes and becomes the new mark.
        if (currentTime - lastFrameTime >= frameIntervalMs) {
            lastFrameTime = currentTime; // 更新最后处理时间
            return true;
        }
        return false;
    }

    /**
     * Reports the failed virtual display over LocalBroadcastManager; the status extra differs on
     * API 34 (UPSIDE_DOWN_CAKE) and above.
     */
    private void sendVirtualDisplayFailure() {
        Intent intent = new Intent("com.hht.cast.broadcast.EVENT");
        intent.putExtra("name", "ScreenCapture");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            intent.putExtra("status", "virtualDisplayFailOver34");
        } else {
            intent.putExtra("status", "virtualDisplayFail");
        }
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    /**
     * Ignores the bounds it is given and re-reads the real display size after each decor layout
     * pass.
     */
    private void onLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        Log.d("FlutterActivity", "onLayoutChange 窗口");
        updateScreenSize();
    }

    private void removeLayoutListener() {
        activity.getWindow().getDecorView().removeOnLayoutChangeListener(layoutListener);
    }

    private void updateScreenSize() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // getRealMetrics gives the full display, system bars included.
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        Log.d("ScreenCapture", "onLayoutChange w:h=" + screenWidth + ":" + screenHeight);
    }

    private void addLayoutListener() {
        // 屏幕方向发生改变时，通过 onLayoutChange 监听窗口布局属性修改，并更新屏幕尺寸
        activity.getWindow().getDecorView().addOnLayoutChangeListener(layoutListener);
    }
	
    private byte[] reusableBuffer;
    /**
     * Copies plane 0 of an RGBA image and sends it with the portrait content rectangle. For a
     * 1080x2400 portrait screen and a 1920x1080 capture: contentWidth = 1080*1080/2400 = 486,
     * rounded up to 488; offsetX = (1920-488)/2 = 716; contentHeight = 1080. In landscape all four
     * stay 0.
     */
    private void encodeImage(Image image) {
        if (null == image) return;

        // Orientation comes from the system configuration, not the activity's, and is read on
        // every frame.
        int orientation = Resources.getSystem().getConfiguration().orientation;
        boolean isLandScape = (orientation == ORIENTATION_LANDSCAPE);
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer byteBuffer = planes[0].getBuffer();
        int offsetX = 0;
        int offsetY = 0;
        int contentWidth = 0;
        int contentHeight = 0;
        // 竖屏时按屏幕宽高比计算内容宽度，并水平居中
        if (!isLandScape) {
            contentWidth = ((screenWidth * height) / screenHeight);
            // 确保宽度是4的倍数
            if (contentWidth % 4 != 0) {
                contentWidth = ((contentWidth + 3) / 4) * 4;
            }
            offsetX = (width - contentWidth) / 2;
            contentHeight = height;
        }
        byteBuffer.rewind(); // 重置缓冲区
        // 获取 ImageReader 缓冲区数据 的有效数据量。直接从ByteBuffer读取数据
        int bufferSize = byteBuffer.remaining();

        // 如果reusableBuffer为空或大小不足,重新分配
        if (reusableBuffer == null || reusableBuffer.length < bufferSize) {
            // The buffer only grows, so after a larger image its length can exceed the valid
            // bytes; the whole plane, including any row padding, is copied.
            reusableBuffer = new byte[bufferSize];
            Logger.info("onImageAvailable = reusableBuffer bufferSize" + bufferSize);
        }

        // 复用已有数组
        byteBuffer.get(reusableBuffer, 0, bufferSize);

        EncodedFrame frame = new EncodedFrame();
        frame.width = width;
        frame.height = height;
        frame.format = 26;
        // The sink gets the shared array itself, and the next image overwrites it, so a sink that
        // keeps data must copy it. setSink must have run before images arrive, since sink is used
        // here without a check.
        frame.data=reusableBuffer;
        frame.offsetX = offsetX;
        frame.offsetY = offsetY;
        frame.contentWidth = contentWidth;
        frame.contentHeight = contentHeight;
        sink.onFrame(frame);
    }

    @SuppressLint("WrongConstant")
    public void start() {
        // A running capture returns at once; a paused one resumes by setting 1, without a new
        // projection request.
        synchronized (state) {
            if (state.get() == 1) {
                return;
            } else if (state.get() == 2) {
                state.set(1);
                return;
            }
        }
        //requestMediaProjection
        ProjectionManager.getInstance().requestProjection(activity, new ProjectionCallback() {
            @Override
            public void onProjectionAvailable(MediaProjection mediaProjection) {
                Logger.info("onMediaProjectionAvailable = " + (mediaProjection != null));
                if (null == mediaProjection) {
                    return;
                }
                ProjectionManager.getInstance().reset();
                projection = mediaProjection;

                // isLandScape is only logged here; encodeImage and the encoder callback re-read
                // the orientation on each frame.
                int orientation = Resources.getSystem().getConfiguration().orientation;
                boolean isLandScape = (orientation == ORIENTATION_LANDSCAPE);
                Logger.info("ScreenCapture start isLandScape= " + isLandScape);
                DisplayMetrics displayMetrics = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
                // densityDpi feeds createVirtualDisplay; the screen size feeds the content
                // rectangle.
                densityDpi = displayMetrics.densityDpi;
                screenWidth = displayMetrics.widthPixels;
                screenHeight = displayMetrics.heightPixels;
                Log.d("ScreenCapture", "start onLayoutChange w:h=" + screenWidth + ":" + screenHeight);

                // Keeps screenWidth and screenHeight current after rotation; stop removes the
                // listener.
                addLayoutListener();

                // From API 34 the platform requires a registered callback before
                // createVirtualDisplay; this one only calls super.
                projection.registerCallback(new MediaProjection.Callback() {
                    @Override
                    public void onStop() {
                        super.onStop();
                    }
                }, new Handler(Looper.getMainLooper()));

                // The input surface is read after encoder.start. If it is null, start ends with
                // state 0 while the projection is still held, which stop still cleans up.
                encoder.start();
                if (encoder.getInputSurface() == null) {
                    Log.d("ScreenCapture", "mediaCodecEncoder surface null");
                    return;
                }
                startVirtualDisplay(projection, encoder.getInputSurface());

            }
        });

    }

    /**
     * Ignores the map and fixes the capture size at 1920x1080, the encoder's size.
     */
    public void configure(Map<String, String> config) {
        width = 1920;
        height = 1080;
    }

    /**
     * Called from the encoder's onError. It releases the display, stops the encoder, and
     * re-creates the display on an ImageReader (RGBA_8888, up to 3 buffered images) with the
     * projection that start saved.
     */
    public void rebuildSurface() {
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;

        }
        // 停止当前的MediaCodec
        encoder.stop();

        imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 3);
        surface = imageReader.getSurface();

        // Resetting the count lets the first 10 frames of the new reader pass unthrottled.
        frameCount = 0;
        imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {

                if (activity.isDestroyed()) {
                    Log.e("ScreenCapture", "PlayoutCapture with ActivityDestroyed stop ");
                    stop();
                }


                // shouldProcessFrame runs before the state check, so frames that arrive while
                // paused still count and move lastFrameTime.
                boolean canEncode = shouldProcessFrame();
                if (canEncode && state.get() == 1) {
                    // 获取最新Image帧(自动释放旧帧)
                    Image image = null;
                    try {
                        // acquireLatestImage discards older queued images, so a slow callback
                        // handles only the newest.
                        image = reader.acquireLatestImage();
                        if (null != image) {
                            Logger.info("ScreenCapture onImageAvailable = " + true);
                            encodeImage(image);
                            image.close();
                        }
                    } finally {
                        // 确保Image被正确关闭
                        if (image != null) {
                            image.close();
                        }
                    }
                } else {
                    Logger.info("ScreenCapture----lost = " + (reader != null));
                    // Dropped frames are still acquired and closed, so the three-image queue keeps
                    // draining.
                    Image image = reader.acquireLatestImage();

                    if (null != image) {
                        image.close();
                    }
                    //无处理
                }


            }
        }, handler);
        startVirtualDisplay(projection, surface);
    }

    @Override
    public void setSink(FrameCallback sink) {
        this.sink = sink;
    }

    @Override
    public void stop() {

        // A start whose display or encoder failed leaves state at 0 but still holds the projection.
        synchronized (state) {
            if (state.get() == 0 && projection == null) {
                return;
            }
            state.set(0);
        }
        // The display is released before the reader and surface it draws into are closed.
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        removeLayoutListener();

        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        if (projection != null) {
            // Stopping the projection ends this capture session; ProjectionManager.release
            // follows, as in PlayoutCapture.stop.
            projection.stop();
            projection = null;
        }
        encoder.stop();

        ProjectionManager.getInstance().release();
    }


    /**
     * Only changes state; on the ImageReader path, frames that arrive while paused are drained and
     * dropped.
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
     * Receives SurfaceEncoder events. Encoded frames get the same portrait content rectangle as
     * encodeImage before they reach the sink, and an error falls back to the ImageReader path.
     */
    class SurfaceEncoderCallback implements SurfaceEncoder.EncoderCallback {

        /**
         * 编码成功回调。
         *
         * @param encodedFrame 编码后的视频数据。
         */
        @Override
        public void onEncodedFrame(EncodedFrame encodedFrame) {
            if (null != sink) {

                // Orientation and screen size are re-read for each frame, so a rotation shows from
                // the next frame on.
                boolean isLandScape = (Resources.getSystem().getConfiguration().orientation == ORIENTATION_LANDSCAPE);
                int offsetX = 0;
                int offsetY = 0;
                int contentWidth = 0;
                int contentHeight = 0;

                // 竖屏时按屏幕宽高比计算内容宽度，并水平居中
                if (!isLandScape) {
                    // Integer division truncates before the round-up to a multiple of 4, e.g. 486
                    // becomes 488.
                    contentWidth = ((screenWidth * height) / screenHeight);
                    // 确保宽度是4的倍数
                    if (contentWidth % 4 != 0) {
                        contentWidth = ((contentWidth + 3) / 4) * 4;
                    }

                    offsetX = (width - contentWidth) / 2;
                    contentHeight = height;
                }

                encodedFrame.offsetX = offsetX;
                encodedFrame.offsetY = offsetY;

                encodedFrame.contentWidth = contentWidth;
                encodedFrame.contentHeight = contentHeight;


                sink.onFrame(encodedFrame);
            }
        }


        /**
         * 编码错误回调。
         *
         * @param exception 发生的异常。
         */
        @Override
        public void onError(Exception exception) {

            Log.d("ScreenCapture", "onEncoder onError=" + exception.getMessage());
            // Moves the display from the encoder to an ImageReader on the same projection.
            rebuildSurface();

        }


        /**
         * 编码停止回调。
         */
        @Override
        public void onStopped() {
            Log.d("ScreenCapture", "onEncoderStopped");
        }


        /**
         * 编码开始回调。
         */
        @Override
        public void onStarted() {
            Log.d("ScreenCapture", "onEncoderStarted");
        }
    }
}
