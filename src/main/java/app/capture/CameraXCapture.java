/*
 * Runs the device camera through CameraX as a process-wide singleton whose LifecycleOwner is its
 * own LifecycleRegistry, so binding follows explicit state changes. applyConfig sets the target
 * size and lens. startCamera, reached through setRunning, restartCamera or switchFaceDirection,
 * then builds preview, still-capture and analysis use cases, binds them, and posts a main-thread
 * runnable that attaches the preview once the texture view is ready. Each analysis frame is
 * converted to I420, mirrored when faceDirection is 0, packed into one reused byte array and
 * passed to the frame callback. takePicture saves a JPEG and hands back the path of a copy in the
 * cache directory.
 */
package app.capture;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.hh.casthub.capture.view.CameraXTextureView;
import com.hh.casthub.yuv.YuvUtils;

import callback.FrameCallback;
import callback.PictureCallback;
import core.CaptureBase;
import core.EncodedFrame;
import video.YuvFrame;
import storage.FileSaver;
import logging.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * CameraX 实现模式
 */
@SuppressLint("RestrictedApi")
public  class CameraXCapture extends CaptureBase  implements LifecycleOwner,OrientationTracker.RotationListener{
    protected final String tag = "CameraXCapture";
    /**
     * Created once by getInstance with double-checked locking; volatile makes the fully
     * constructed object visible to threads that skip the lock.
     */
    private static volatile CameraXCapture instance;
    private int width;
    private int height;
    private int backSensorOrientation;
    private int frontSensorOrientation;
    /**
     * Main-looper handler that runs previewRunnable and its 50 ms retries.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Mirrors the last torch request; toggleTorch flips it, and startCamera and stopCapture reset
     * it so isTorchOn matches a freshly bound camera.
     */
    private boolean flashOn=false;
    /**
     * 限制切换摄像头的调用频次
     */
    private static long lastCallTime =0L;


    private Camera camera;
    private StreamConfigurationMap streamConfigMap;
    private CameraSelector cameraSelector;
    private Preview preview;
    private ImageCapture imageCapture;
    private ImageAnalysis imageAnalysis;
    private ProcessCameraProvider cameraProvider;
    /**
     * Single thread that runs the analyzer and the preview-surface release callback, so frames are
     * handled one at a time and in order.
     */
    private ExecutorService executor;
    private Executor mainExecutor;
    private CameraManager cameraManager;
    private ArrayList<String> cameraIds=new ArrayList<>();
    private CameraXTextureView textureView;
    private ContentResolver contentResolver;
    /**
     * Moved to CREATED in the constructor, STARTED by startCamera and DESTROYED by stopCapture;
     * CameraX runs the bound use cases only while it is at least STARTED.
     */
    LifecycleRegistry lifecycle;
    /**
     * The lens in use, passed straight to requireLensFacing; savedFaceDirection keeps the
     * configured value so restartCamera can return to it after switchFaceDirection.
     */
    private int faceDirection;
    private int savedFaceDirection;
    private OrientationTracker orientationTracker;
    private WindowManager windowManager;
    /**
     * Maps OrientationTracker degrees to Surface rotation constants; it is filled in the static
     * block at the end of the class.
     */
    private static final SparseIntArray ORIENTATION_MAP = new SparseIntArray();

    private File cacheDir;
    private FrameCallback frameCallback;
    /**
     * Reused output array for packed I420 frames, reallocated only when the total plane size
     * changes; every frame callback receives this same array.
     */
    private byte[] yuvBuffer=null;
    /**
     * Whether onFirstFrame has fired; onRotation clears it so the next frame reports its
     * dimensions again, which may have swapped.
     */
    private boolean frameReceived=false;
    private YuvUtils yuvConverter;

    /**
     * The context is used only on the first call; later calls return the existing instance
     * whatever context they pass.
     */
    public  static CameraXCapture getInstance(Context context){
        if (instance == null) {
            synchronized (CameraXCapture.class) {
                if (instance == null) {
                    instance = new CameraXCapture(context);
                }
            }
        }
        return instance;
    }
    /**
     * Casts the context to Activity for its WindowManager, so the first getInstance call must pass
     * an Activity. Every camera's characteristics are read through camera2 to record lens ids and
     * sensor orientations; an exception there is logged and the rest of the list is skipped.
     */
    private CameraXCapture(Context context){
        super();
        yuvConverter = YuvUtils.getInstance();
        this.contentResolver =context.getContentResolver();
        cacheDir = context.getCacheDir();
        this.mediaScanner=new FileSaver(context);
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        windowManager = ((Activity) context).getWindowManager();
        orientationTracker = new OrientationTracker(context ,this);
        try {
            // get() blocks until the provider is ready; on failure cameraProvider stays null and
            // only a log entry remains.
            cameraProvider =  ProcessCameraProvider.getInstance(context).get();
        } catch (Exception e) {
            Logger.error("cameraProvider error::::::::"+e.getMessage() );
        }
        executor = Executors.newSingleThreadExecutor();
        /**
         * 直接运行起来
         */
        this.lifecycle = new LifecycleRegistry(this);
        this.lifecycle.setCurrentState(Lifecycle.State.CREATED);
        mainExecutor = ContextCompat.getMainExecutor(context);

        try {
            String[] cameraIdList=cameraManager.getCameraIdList();
            for(String cameraId:cameraIdList){
                CameraCharacteristics cameraCharacteristics =cameraManager.getCameraCharacteristics(cameraId);
                Integer lensFacing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
                Integer sensorOrientation = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                Range<Integer>[] fpsRange =  cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
                Long frameDuring=  cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_MAX_FRAME_DURATION);
                Log.i("casthub Camera", "摄像头 orientation: " + sensorOrientation+" fpsRange:"+ fpsRange+" frameDuring:"+ frameDuring);
                // Cameras that report no lens facing are left out of cameraIds; with two front or
                // two back cameras, the later one's orientation wins.
                if (lensFacing != null) {
                    cameraIds.add(cameraId);
                    if (lensFacing == CameraCharacteristics.LENS_FACING_FRONT) {
                        // 前置摄像头
                        Log.i("casthub Camera", "前置摄像头 ID: " + cameraId);
                        frontSensorOrientation=sensorOrientation;
                    }
                    if (lensFacing == CameraCharacteristics.LENS_FACING_BACK) {
                        // 后置摄像头
                        Log.i("casthub Camera", "后置摄像头 ID: " + cameraId);
                        backSensorOrientation=sensorOrientation;
                    }
                }
                streamConfigMap =
                        cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            }
        } catch (Exception e) {
            Logger.error("camera init  error::::::::"+e.getMessage() );
            e.printStackTrace();
        }
    }
    /**
     * Runs on the analyzer thread for each frame. It wraps the three YUV_420_888 planes and their
     * row strides in a YuvFrame and lets the converter produce I420 using the chroma pixel stride
     * (1 for planar chroma, 2 for interleaved). It then copies Y, U and V back to back into
     * yuvBuffer.
     */
    private void handleFrame(ImageProxy image) {
        if(image==null){
            return;
        }
        ByteBuffer yBuffer = image.getPlanes()[0].getBuffer();
        ByteBuffer uBuffer = image.getPlanes()[1].getBuffer();
        ByteBuffer vBuffer = image.getPlanes()[2].getBuffer();

        int yRowStride = image.getPlanes()[0].getRowStride();
        int uRowStride = image.getPlanes()[1].getRowStride();
        int vRowStride = image.getPlanes()[2].getRowStride();

        int width=image.getWidth();
        int height=image.getHeight();
        YuvFrame yuvFrame=new YuvFrame();
        yuvFrame.setPlanes(yBuffer,uBuffer,vBuffer,yRowStride, uRowStride, vRowStride,width,height);
        int uvPixelStride=image.getPlanes()[1].getPixelStride();
        YuvFrame i420Frame = yuvConverter.toI420(yuvFrame,uvPixelStride);

        if(faceDirection==0){
            i420Frame=yuvConverter.mirrorFrame(i420Frame);
        }
        ByteBuffer yBufferCopy = i420Frame.getYPlane();
        ByteBuffer uBufferCopy = i420Frame.getUPlane();
        ByteBuffer vBufferCopy = i420Frame.getVPlane();
        // Example: planes holding 921600, 230400 and 230400 bytes give a 1382400-byte array, with
        // U at offset 921600 and V at offset 1152000.
        long totalSize=yBufferCopy.capacity() + uBufferCopy.capacity() + vBufferCopy.capacity();
        if (yuvBuffer == null || yuvBuffer.length != totalSize) {
            yuvBuffer = new byte[(int) totalSize];
        }

        // 将ByteBuffer数据复制到byte数组中
        yBufferCopy.get(yuvBuffer, 0, yBufferCopy.capacity());
        uBufferCopy.get(yuvBuffer, yBufferCopy.capacity(), uBufferCopy.capacity());
        vBufferCopy.get(yuvBuffer, yBufferCopy.capacity() + uBufferCopy.capacity(), vBufferCopy.capacity());
        EncodedFrame encodedFrame = new EncodedFrame();
        encodedFrame.width = i420Frame.getWidth();
        encodedFrame.height =i420Frame.getHeight();
        encodedFrame.format=image.getFormat();
        encodedFrame.data = yuvBuffer;
        // The first-frame notice goes out before the frame itself, so a listener can size its
        // output before data arrives.
        if(!frameReceived){
            frameReceived=true;
            if(streamListener!=null){
                streamListener.onFirstFrame(encodedFrame.width, encodedFrame.height);
            }
        }
        if(frameCallback!=null){
            frameCallback.onFrame(encodedFrame);
        }
    }
    /**
     * Retries every 50 ms on the main thread until a texture view is set and available, then
     * installs the surface provider. removeCallbacks drops any other queued copy, such as one
     * posted by an earlier startCamera call.
     */
    Runnable previewRunnable = new Runnable() {
        @Override
        public void run() {
            if ((textureView==null) ||  ! textureView.isAvailable()) {
                mainHandler.postDelayed(this, 50);
            } else {
                mainHandler.removeCallbacks(this);
                preview.setSurfaceProvider((request) -> {
                    Size resolution = request.getResolution();
                    // The view gets the resolution swapped, so a 1920x1080 request sets a 1080 by
                    // 1920 video size, while the texture buffer keeps the unswapped 1920x1080.
                    textureView.setVideoSize(resolution.getHeight(), resolution.getWidth());
                    Logger.info("real previewSize(w*h): "+resolution.getWidth()+"x"+resolution.getHeight());
                    SurfaceTexture surfaceTexture = textureView.getSurfaceTexture();
                    if (surfaceTexture != null) {
                        surfaceTexture.setDefaultBufferSize(resolution.getWidth(), resolution.getHeight());
                        Surface surface = new Surface(surfaceTexture);
                        // The result comes when the camera is done with the surface.
                        request.provideSurface(surface, executor, (result) -> surface.release());
                    }
                });
            }
        }
    };
    /**
     * Rebuilds every use case from the current width, height and faceDirection and rebinds them,
     * so the same method serves as first start, lens switch and restart. applyConfig has to run
     * first, because width and height feed the target resolution.
     */
    private void startCamera(){
        lifecycle.setCurrentState(Lifecycle.State.STARTED);
        orientationTracker.start(windowManager.getDefaultDisplay());
        int displayRotation=windowManager.getDefaultDisplay().getRotation();
        cameraSelector = new CameraSelector.Builder().requireLensFacing(faceDirection).build();
        preview = new Preview.Builder().setTargetRotation(displayRotation).build();
        // The target resolution is given as (height, width), so a 1280x720 config asks for
        // 720x1280.
        imageCapture = new ImageCapture.Builder()
                .setCaptureMode(1)
                .setTargetResolution(new Size(height, width))
                .setTargetRotation(displayRotation).build();

        // With rotated output enabled, analysis frames arrive already turned to the target
        // rotation, so their width and height can swap when the display turns.
        imageAnalysis = new ImageAnalysis.Builder()
                .setTargetResolution(new Size(height,width))
                .setTargetRotation(displayRotation).setOutputImageRotationEnabled(true)
                .setBackpressureStrategy(0).setOutputImageFormat(1)
                .build();
        imageAnalysis.setAnalyzer(executor, new ImageAnalysis.Analyzer() {
            @Override
            public void analyze(ImageProxy image) {
                try {
                    handleFrame(image);
                } catch (Exception exception) {
                    Logger.error("analyze() error:"+exception.getMessage());
                }finally {
                    // Closing in finally is required: ImageAnalysis delivers no further frames
                    // until the current one is closed, even when handleFrame throws.
                    image.close();
                }
            }
        });
        // Unbinding first makes a lens switch replace the old use cases instead of adding to them.
        // Binding to this object ties the camera to its own LifecycleRegistry, not to an Activity.
        // Unbinding turns the torch off.
        flashOn=false;
        cameraProvider.unbindAll();
        try {
            //摄像头 时视频流
            camera = cameraProvider.bindToLifecycle(this, cameraSelector, preview,imageCapture,imageAnalysis);
            // Posted only after a successful bind; if binding throws, the preview is never
            // attached.
            mainHandler.post(previewRunnable);
            Logger.info("CameraXCapture bindToLifecycle");

        } catch (Exception e) {
            // 处理异常
            Logger.error("bindToLifecycle error::::::::"+e.getMessage() );
        }
    }
    /**
     * Called by OrientationTracker with a value in degrees. SparseIntArray.get returns 0 for keys
     * that were never put, which equals Surface.ROTATION_0, so a value such as 45 is treated as
     * upright. The null checks let this run before the first startCamera.
     */
    @Override
    public void onRotation(int rotationDegrees) {
        int rotation =ORIENTATION_MAP.get(rotationDegrees);
        Log.i("AppLogger", "onDisplayOrientationChanged---" +rotationDegrees+"/"+rotation);
        if(preview!=null){
            preview.setTargetRotation(rotation);
        }
        if(imageCapture!=null){
            imageCapture.setTargetRotation(rotation);
        }
        if(imageAnalysis!=null){
            imageAnalysis.setTargetRotation(rotation);
        }
        frameReceived=false;

    }

    /**
     * Replaces the single frame consumer; a null value makes handleFrame convert frames without
     * delivering them.
     */
    @Override
    public void setFrameCallback(FrameCallback frameCallback) {
        this.frameCallback=frameCallback;
    }

    /**
     * 销毁相机
     */
    @Override
    public void stopCapture() {
        // Clears the analyzer first so no further frames reach handleFrame, stops rotation
        // callbacks, unbinds all use cases and only then moves the lifecycle to DESTROYED. flashOn
        // is cleared to match the camera being released.
        flashOn=false;
        imageAnalysis.clearAnalyzer();
        this.orientationTracker.stop();
        cameraProvider.unbindAll();
        lifecycle.setCurrentState(Lifecycle.State.DESTROYED);
    }
    @Override
    public Lifecycle getLifecycle() {
       return lifecycle;
    }
    public void setTextureView(CameraXTextureView textureView) {
        this.textureView = textureView;
    }
    /**
     * Ignored when called within a second of the last accepted call. Only faceDirection changes,
     * not savedFaceDirection, so restartCamera goes back to the configured lens.
     */
    public void switchFaceDirection() {
        if (isRapidCall()) {
            return;
        }
        // Toggles between 0 and 1; the rebind in startCamera clears the torch flag.
        if (faceDirection == 0) {
            faceDirection = 1;
            flashOn =false;
        } else {
            faceDirection = 0;
        }
        try {
            startCamera();
        }catch (Exception e){
            Logger.error("changeFaceDirection error::::::::"+e.getMessage() );
        }
    }
    /**
     * Example: an accepted call at t=5000 ms stores 5000. A call at 5600 returns true and leaves
     * it at 5000, so a call at 6001 is accepted again, because the test is strictly greater than
     * 1000.
     */
    public static boolean isRapidCall() {
        long curTime = System.currentTimeMillis();
        if (curTime - lastCallTime > 1000) {
            lastCallTime = curTime;
            return false;
        }
        return true;
    }
    /**
     * True starts or rebinds the camera; false tears it down through stopCapture.
     */
    public void setRunning(boolean isForeground) {
        if(isForeground){
            startCamera();
            //显示预览
        }else {
            stopCapture();
        }
    }
    /**
     * Flips the flag first and then asks the bound camera for the new state, so from off it calls
     * enableTorch(true). The flag flips even when no camera is bound; the parameter is only
     * logged.
     */
    public void toggleTorch(boolean isForeground) {
        try{
            flashOn=!flashOn;
            if(camera!=null){
                camera.getCameraControl().enableTorch(flashOn);
            }
            Log.i("casthub Camera", "闪光灯: " + isForeground);
        }catch(Exception e){
            Log.i("casthub Camera", "闪光灯: " + e.getMessage());
        }
    }
    public boolean isTorchOn() {
        return flashOn;
    }
    /**
     * Lens value 0 counts as front, the same value that makes handleFrame mirror frames.
     */
    public boolean isFrontFacing() {
        return faceDirection == 0;
    }

    /**
     * 传来的配置信息
     * @param programConfig width 分辨率宽度
     *          height  分辨率高度
     *          faceDirection 摄像头朝向
     */
    public void applyConfig(Map<String,String> programConfig){
         // Each key goes through Integer.parseInt, so a missing or non-numeric value throws
         // NumberFormatException and leaves the later fields unchanged. Example: width 1280,
         // height 720 and faceDirection 1 make isFrontFacing false and the next startCamera target
         // 720x1280.
         width= Integer.parseInt(programConfig.get("width"));
         height= Integer.parseInt(programConfig.get("height"));
         faceDirection=savedFaceDirection= Integer.parseInt(programConfig.get("faceDirection"));
    }
    /**
     * Copies the saved image into the cache directory under the same file name in 4096-byte
     * chunks. It returns the absolute path, or null when the stream cannot be opened or a step
     * throws IOException.
     */
    private String copyUriToFile(Uri sourceUri, String finalName) {
        File destFile = new File(cacheDir, finalName);
        try (InputStream in = contentResolver.openInputStream(sourceUri);
             FileOutputStream out = new FileOutputStream(destFile)) {

            if (in == null) {
                Log.e("onImageSaved", "无法打开输入流");
                return null;
            }

            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = in.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesRead);
            }

            Log.d("onImageSaved", "文件复制成功: " + destFile.getAbsolutePath());
            return destFile.getAbsolutePath();

        } catch (IOException e) {
            Log.e("onImageSaved", "复制文件失败", e);
            if (destFile.exists()) { // 清理可能产生的残缺文件
                destFile.delete();
            }
            return null;
        }
    }
    private FileSaver mediaScanner;
    /**
     * Does nothing, and never calls back, while imageCapture is null, that is, before the first
     * startCamera. The callback runs on the main thread and gets either the path of the cache copy
     * (null if the copy failed) or the literal string Error.
     */
    @SuppressLint("MissingPermission")
    public void takePicture(PictureCallback callback) {
        // Below Android 10 the saver is prepared before the capture writes straight into the
        // public Pictures directory.
        if(android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.Q){
            mediaScanner.prepare();
        }
        if(imageCapture!=null){
            // 设置输出选项
            String pattern = "yyyyMMdd-HHmmss";
            SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
            String timestamp = dateFormat.format(new Date(System.currentTimeMillis()));
            // The name has one-second resolution, so two captures in the same second share it, and
            // the second cache copy replaces the first.
            String fileName="CAST_IMG_" + timestamp +".jpg";
            ImageCapture.OutputFileOptions outputOptions = createOutputOptions(fileName);
            imageCapture.takePicture(
                    outputOptions,
                    mainExecutor,
                    new ImageCapture.OnImageSavedCallback() {
                        @Override
                        public void onImageSaved(@NonNull ImageCapture.OutputFileResults outputFileResults) {
                            Logger.error("onImageSaved end::::::::"+outputFileResults.getSavedUri());
                            String path=copyUriToFile(outputFileResults.getSavedUri(),fileName);
                            callback.onPictureTaken(path);
                        }
                        @Override
                        public void onError(@NonNull ImageCaptureException exception) {
                            Logger.error("onImageSaved  error:::::"+exception.getMessage() );
                            callback.onPictureTaken("Error");
                        }
                    }
            );
        }

    }

    /**
     * From Android 10 the JPEG is inserted through MediaStore under DCIM; earlier versions write a
     * plain file into the public Pictures directory, so the two cases end up in different folders.
     */
    private ImageCapture.OutputFileOptions createOutputOptions(String fileName) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            // Android 10+ - Use MediaStore
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM);
            return new ImageCapture.OutputFileOptions.Builder(
                    contentResolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues
            ).build();
        } else {
            // Android 9 and below - Use direct file access
            File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File outputFile = new File(picturesDir, fileName);
            return new ImageCapture.OutputFileOptions.Builder(outputFile).build();
        }
    }

    /**
     * Returns to the configured lens before rebinding, which undoes any switchFaceDirection.
     */
    public void restartCamera() {
        faceDirection=savedFaceDirection ;
        startCamera();
    }
    static {
        ORIENTATION_MAP.put(0, Surface.ROTATION_0);
        ORIENTATION_MAP.put(90, Surface.ROTATION_90);
        ORIENTATION_MAP.put(180, Surface.ROTATION_180);
        ORIENTATION_MAP.put(270, Surface.ROTATION_270);
    }
}
