/*
 * Receives the file path of a picture once it has been taken.
 */
package callback;

public interface PictureCallback {
    void onPictureTaken(String path);
}
