/*
 * Deletes files on the AsyncTask worker and hands one combined result to a Callback on the main
 * thread.
 */
package com.solretia.son;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread and reports on it whether all of them were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onResult(boolean result);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;
        // Every path is tried even after one fails; the result is false if any delete failed, and
        // true when no paths are given at all.
        for (String path : paths) {
            if (!new File(path).delete())
                result = false;
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onResult(result);
    }
}
