/*
 * Runs as an AsyncTask: doInBackground removes each path on the worker thread, and onPostExecute
 * hands the combined outcome to the optional DeleteCallback.
 */
package com.mivorio.dev842139.app1074899;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread and reports on the main thread whether
 * every one is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleteFinished(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;

        for (String path : paths) {
            File file = new File(path);

            // A path that no longer exists counts as deleted. A failed delete makes the result
            // false, but the loop still tries the remaining paths.
            if (file.exists() && !file.delete()) {
                success = false;
            }
        }

        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onDeleteFinished(success);
        }
    }
}
