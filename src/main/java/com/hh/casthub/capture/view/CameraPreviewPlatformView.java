/*
 * Exposes a camera preview to Flutter as a platform view backed by a CameraXTextureView. The
 * constructor hands that view to the CameraXCapture instance and subscribes to its size callbacks.
 * Each callback wraps the surface and video sizes in Size objects and posts a matrix update to the
 * view's UI thread. The matrix scales the video to fill the view while cropping the overflow
 * evenly around the centre.
 */
package com.hh.casthub.capture.view;

import android.content.Context;
import android.graphics.Matrix;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;

import app.capture.CameraXCapture;
import io.flutter.plugin.platform.PlatformView;
import logging.Logger;

/**
 * 相机画面的预览
 */
public class CameraPreviewPlatformView implements PlatformView {

    /**
     * The only view this platform view returns; it is also the source of size events and the
     * target of the crop transform.
     */
    private final CameraXTextureView textureView;

    public CameraPreviewPlatformView(Context context) {
        this.textureView = new CameraXTextureView(context);
        CameraXCapture.getInstance(context).setTextureView(textureView);
        textureView.setOnSizeAvailableListener(
                (surfaceWidth, surfaceHeight, videoWidth, videoHeight) -> onSizeAvailable(surfaceWidth, surfaceHeight, videoWidth, videoHeight)
        );
    }

    /**
     * Logs both sizes, then defers the matrix update through View.post rather than applying it on
     * the calling thread.
     */
    private void applyCropTransform(Size previewSize, Size videoSize) {
        Logger.log("applyCropTransform, ViewSize: " + previewSize.toString() + "videoSize：" + videoSize.toString());
        // 在主线程应用变换
        textureView.post(() -> updateTransform(previewSize, videoSize));
    }

    private void updateTransform(Size previewSize, Size videoSize) {
        // 计算等比例裁剪矩阵
        Matrix matrix = computeCropMatrix(previewSize, videoSize);
        // 应用变换到 TextureView
        textureView.setTransform(matrix);
    }


    private void onSizeAvailable(int surfaceWidth, int surfaceHeight, int videoWidth, int videoHeight) {
        Size previewSize = new Size(surfaceWidth, surfaceHeight);
        Size videoSize = new Size(videoWidth, videoHeight);
        applyCropTransform(previewSize, videoSize);
    }

    /**
     * Only one axis is stretched, by the ratio of the two aspect ratios, and the result is
     * recentred. Example: a 1080x1080 view (ratio 1) and 1080x1920 video (0.5625) take the else
     * branch, so sy is about 1.78 and the scaled height is 1920. That gives dy = (1080 - 1920) / 2
     * = -420, which crops 420 pixels off the top and off the bottom.
     */
    protected Matrix computeCropMatrix(Size previewSize, Size videoSize) {
        // 预览界面的宽高比
        float viewRatio = (float) previewSize.getWidth() / previewSize.getHeight();
        // 视频的宽高比
        float videoRatio = (float) videoSize.getWidth() / videoSize.getHeight();

        // 计算缩放因子，确保视频覆盖整个Surface
        float sx, sy;
        if (viewRatio < videoRatio) {
            sx = videoRatio / viewRatio;
            sy = 1;
        } else {
            sx = 1;
            sy = viewRatio / videoRatio;
        }

        // 创建裁剪矩阵（Crop Matrix）
        Matrix matrix = new Matrix();
        matrix.setScale(sx, sy);

        // 计算缩放后的宽高
        float scaledWidth = previewSize.getWidth() * sx;
        float scaledHeight = previewSize.getHeight() * sy;

        // 计算居中平移量
        float dx = (previewSize.getWidth() - scaledWidth) / 2;
        float dy = (previewSize.getHeight() - scaledHeight) / 2;

        // 应用平移
        matrix.postTranslate(dx, dy);

        return matrix;
    }

    @Override
    public View getView() {
        return textureView;
    }

    /**
     * Empty: nothing held by this class is released when Flutter disposes the view.
     */
    @Override
    public void dispose() {
    }


    /**
     * Makes the texture view fill its parent, but only when layout params already exist; if none
     * are set yet, nothing changes.
     */
    @Override
    public void onFlutterViewAttached(View flutterView) {
        ViewGroup.LayoutParams params = textureView.getLayoutParams();
        if (params != null) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;

            textureView.setLayoutParams(params);
        }

    }
}
