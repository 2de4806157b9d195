package com.telvavia.aslam;

// SKELETON: to be written (cache).
public class FileDeleter {
    public interface DeleteCallback {
        void onResult(boolean success);
    }

    public FileDeleter(DeleteCallback callback) { }

    public void execute(String path) { }
}
