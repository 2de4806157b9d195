package com.telvavia.aslam;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Deletes a file off the main thread, and tells its callback on the main thread whether it did.
 */
public class FileDeleter {
    public interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    public void execute(final String path) {
        // Each call starts its own thread, so callbacks of concurrent calls may come in any order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // delete returns false, rather than throwing, when the file is missing or can't be
                // removed.
                final boolean success = new File(path).delete();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the main looper, so the callback may touch views.
                        callback.onResult(success);
                    }
                });
            }
        }).start();
    }
}
