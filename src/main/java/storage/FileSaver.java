package storage;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Prepares the public Pictures directory that pictures are saved to below Android 10.
 */
public class FileSaver {

    public FileSaver(Context context) {
    }

    public void prepare() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
    }
}
