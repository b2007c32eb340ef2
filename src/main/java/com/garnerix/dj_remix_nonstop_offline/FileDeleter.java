/*
 * Runs File.delete on an AsyncTask background thread and passes the boolean result to the listener
 * in onPostExecute, on the main thread.
 */
package com.garnerix.dj_remix_nonstop_offline;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread and reports the result on the main thread. */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    interface FileDeleteListener {
        void onComplete(boolean success);
    }

    private final FileDeleteListener listener;

    FileDeleter(FileDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; delete returns false for a missing file or one it could not
        // remove.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (listener != null) {
            listener.onComplete(success);
        }
    }
}
