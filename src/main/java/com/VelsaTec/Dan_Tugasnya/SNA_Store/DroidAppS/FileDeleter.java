/*
 * Deletes the given paths on a background thread and hands one combined result to the optional
 * callback on the main thread.
 */
package com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports whether every one is gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleteComplete(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;
        for (String path : paths) {
            // The non-short-circuit &= keeps deleting after a failure; one failed delete makes the
            // result false, and an empty path list gives true.
            result &= new File(path).delete();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (callback != null) {
            callback.onDeleteComplete(result);
        }
    }
}
