// Stand-in for CameraX's ImageCapture: a picture request waits for the camera to deliver the bytes
// of a still (ProcessCameraProvider.deliverStill), which are then written to the request's target.
package androidx.camera.core;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.util.Size;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public final class ImageCapture extends UseCase {
    private final List<Request> pending = new ArrayList<>();

    public void takePicture(OutputFileOptions options, Executor executor, OnImageSavedCallback callback) {
        Camera bound = camera;
        if (bound == null || !bound.isStarted()) {
            executor.execute(() -> callback.onError(new ImageCaptureException("Not bound to a valid Camera")));
            return;
        }
        synchronized (pending) {
            pending.add(new Request(options, executor, callback));
        }
    }

    /** Saves the still for every waiting request. */
    public void deliver(byte[] still) {
        List<Request> requests;
        synchronized (pending) {
            requests = new ArrayList<>(pending);
            pending.clear();
        }
        for (Request request : requests) {
            try {
                OutputFileResults results = new OutputFileResults(request.options.save(still));
                request.executor.execute(() -> request.callback.onImageSaved(results));
            } catch (IOException e) {
                request.executor.execute(() -> request.callback.onError(new ImageCaptureException(e.getMessage())));
            }
        }
    }

    private static final class Request {
        final OutputFileOptions options;
        final Executor executor;
        final OnImageSavedCallback callback;

        Request(OutputFileOptions options, Executor executor, OnImageSavedCallback callback) {
            this.options = options;
            this.executor = executor;
            this.callback = callback;
        }
    }

    public interface OnImageSavedCallback {
        void onImageSaved(OutputFileResults outputFileResults);

        void onError(ImageCaptureException exception);
    }

    public static final class OutputFileResults {
        private final Uri savedUri;

        OutputFileResults(Uri savedUri) {
            this.savedUri = savedUri;
        }

        public Uri getSavedUri() {
            return savedUri;
        }
    }

    public static final class OutputFileOptions {
        private final File file;
        private final ContentResolver contentResolver;
        private final Uri saveCollection;
        private final ContentValues contentValues;

        OutputFileOptions(File file, ContentResolver contentResolver, Uri saveCollection, ContentValues contentValues) {
            this.file = file;
            this.contentResolver = contentResolver;
            this.saveCollection = saveCollection;
            this.contentValues = contentValues;
        }

        Uri save(byte[] still) throws IOException {
            if (file != null) {
                try (OutputStream out = new FileOutputStream(file)) {
                    out.write(still);
                }
                return Uri.fromFile(file);
            }
            Uri uri = contentResolver.insert(saveCollection, contentValues);
            if (uri == null) {
                throw new IOException("Failed to insert a MediaStore row into " + saveCollection);
            }
            try (OutputStream out = contentResolver.openOutputStream(uri)) {
                if (out == null) {
                    throw new IOException("No output stream for " + uri);
                }
                out.write(still);
            }
            return uri;
        }

        public static final class Builder {
            private final OutputFileOptions options;

            public Builder(File file) {
                options = new OutputFileOptions(file, null, null, null);
            }

            public Builder(ContentResolver contentResolver, Uri saveCollection, ContentValues contentValues) {
                options = new OutputFileOptions(null, contentResolver, saveCollection, contentValues);
            }

            public OutputFileOptions build() {
                return options;
            }
        }
    }

    /**
     * These setters ignore their arguments in this stub, while CameraX applies the capture mode,
     * resolution and rotation to the built ImageCapture.
     */
    public static final class Builder {
        public Builder setCaptureMode(int captureMode) {
            return this;
        }

        public Builder setTargetResolution(Size resolution) {
            return this;
        }

        public Builder setTargetRotation(int rotation) {
            return this;
        }

        public ImageCapture build() {
            return new ImageCapture();
        }
    }
}
