/*
 * A TextureView that tracks its own surface size and the size of the video it shows, and reports
 * both pairs to a single listener. Surface sizes come from onSizeChanged and from the surface
 * texture callbacks. Those paths notify only once both surface dimensions are positive.
 * setVideoSize notifies whenever a listener is set, even while the surface is still 0x0.
 */
package com.hh.casthub.capture.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

public class CameraXTextureView extends TextureView implements TextureView.SurfaceTextureListener {
    /**
     * Default portrait video size, used until setVideoSize receives positive values.
     */
    private int videoWidth = 1080;
    private int videoHeight = 1920;
    /**
     * Remain 0 until the first layout or surface callback; a zero value keeps
     * dispatchSizeAvailable silent.
     */
    private int surfaceWidth = 0;
    private int surfaceHeight = 0;
    private OnSizeAvailableListener sizeListener;


    public CameraXTextureView(Context context) {
        super(context);
        init();
    }

    public CameraXTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CameraXTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Registers the view as its own surface texture listener so that surface size events
        // update the fields below.
        setSurfaceTextureListener(this);
    }

    private void dispatchSizeAvailable() {
        if (sizeListener != null && surfaceWidth > 0 && surfaceHeight > 0) {
            sizeListener.onSizeAvailable(surfaceWidth, surfaceHeight, videoWidth, videoHeight);
        }
    }

    /**
     * A non-positive width or height is ignored and the previous video size is kept.
     */
    public void setVideoSize(int width, int height) {
        if (width > 0 && height > 0) {
            videoWidth = width;
            videoHeight = height;
            if (sizeListener != null) {
                sizeListener.onSizeAvailable(surfaceWidth, surfaceHeight, videoWidth, videoHeight);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.surfaceWidth = w;
        this.surfaceHeight = h;
        dispatchSizeAvailable();
    }


    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        this.surfaceWidth = width;
        this.surfaceHeight = height;
        dispatchSizeAvailable();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Returning false tells TextureView not to release the SurfaceTexture itself, which leaves
        // its release to the application.
        return false;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        this.surfaceWidth = width;
        this.surfaceHeight = height;
        dispatchSizeAvailable();
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }


    /**
     * 设置尺寸回调监听
     */
    public void setOnSizeAvailableListener(OnSizeAvailableListener listener) {
        // Holds one listener; a later call replaces it, and null stops notifications.
        this.sizeListener = listener;
    }

    public interface OnSizeAvailableListener {
        void onSizeAvailable(int surfaceWidth, int surfaceHeight, int videoWidth, int videoHeight);
    }


}
