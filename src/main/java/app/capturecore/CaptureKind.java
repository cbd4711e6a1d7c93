/*
 * The four capture sources CaptureFactory turns into capture objects.
 */
package app.capturecore;

public enum CaptureKind {
    CAMERA, MIC, PLAYOUT, SCREEN
}
