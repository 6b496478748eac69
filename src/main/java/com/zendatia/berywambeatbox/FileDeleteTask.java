/*
 * Runs one File.delete on AsyncTask's background thread and passes its result to a callback on the
 * main thread; AudioCacheMap uses it when it evicts an item.
 */
package com.zendatia.berywambeatbox;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread, then reports the result on the main thread.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface FileDeleteCallback {
        void onResult(boolean success);
    }

    private final FileDeleteCallback callback;

    FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        this.callback.onResult(success);
    }
}
