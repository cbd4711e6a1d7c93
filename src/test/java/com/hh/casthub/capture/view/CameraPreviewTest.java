/*
 * Checks that the camera preview scales the video so that it covers the whole view, cropping the
 * overflow equally on both sides, in a portrait view and then in a landscape one.
 */
package com.hh.casthub.capture.view;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.FrameLayout;

import com.example.new_line.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraPreviewTest {
    CameraXTextureView view;

    @Test
    public void previewCropsVideoToCoverViewCentered() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        view = (CameraXTextureView) activity.getFlutterEngine().getPlatformViewsController().getRegistry()
                .getFactory(MainActivity.CAMERA_PREVIEW).create(activity, 0, null).getView();
        activity.addContentView(view, new FrameLayout.LayoutParams(1080, 1920));
        // Worked example: the video's aspect ratio 1920/1080 ≈ 1.778 divided by the view's
        // 1080/1920 = 0.5625 gives s ≈ 3.16, so x stretches to about 3413 px and dx ≈ (1080 −
        // 3413) / 2 ≈ −1166 centres it.
        float s = (1920f / 1080) / (1080f / 1920);
        assertTransform(1920, 1080, s, 1, (1080 - 1080 * s) / 2, 0);
        view.setLayoutParams(new FrameLayout.LayoutParams(1920, 1080));
        // In the 1920×1080 view a portrait video is stretched in y by the same s, giving dy ≈
        // −1166.
        assertTransform(1080, 1920, 1, s, 0, (1080 - 1080 * s) / 2);
    }

    void assertTransform(int videoWidth, int videoHeight, float sx, float sy, float dx, float dy) {
        // Idling before lets the view lay out at its new size, and idling after lets the transform
        // for the new video size be applied.
        shadowOf(Looper.getMainLooper()).idle();
        view.setVideoSize(videoWidth, videoHeight);
        shadowOf(Looper.getMainLooper()).idle();
        float[] m = new float[9];
        view.getTransform(null).getValues(m);
        assertArrayEquals(new float[]{sx, 0, dx, 0, sy, dy, 0, 0, 1}, m, 0.01f);
    }
}
