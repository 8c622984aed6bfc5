package com.mivorio.dev278432.app601131;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the outcome on it.
 */
class DeleteTask extends AsyncTask<String, Void, Boolean> {
    interface DeleteListener {
        void onDeleted(boolean success);
    }

    private final DeleteListener listener;

    DeleteTask(DeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        listener.onDeleted(success);
    }
}
