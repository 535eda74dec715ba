package fr.telbezo.ipansement.utils;

import android.os.AsyncTask;

/**
 * Process facilitator for long operation tasks. Simplify development
 * through the separation of each execution step that must be processed
 * (run, update, complete etc ... ) into a callback,
 * this is a simplified encapsulation of Android AsyncTask.
 */
public class ISUAsyncTask extends AsyncTask<Void, Integer, Void> {
    OnAsyncTaskState task;
    boolean isRunning;
    boolean completed;

    /**
     * ISUAsyncTask provides callbacks to run lengthy operations such as
     * file input/output, SQLite queries etc. without freezing your UI.
     *
     * @param task      receives the steps of the Asynchronous Task process in the
     *                  form of a callback to operate the lengthy operation.
     * @param completed stored completion flag of the task.
     */
    public ISUAsyncTask(OnAsyncTaskState task, boolean completed) {
        this.task = task;
        this.completed = completed;
    }

    // executed on UI thread
    @Override
    protected void onPreExecute() {
        // isRunning is true only from the start of doInBackground until onPostExecute.
        isRunning = false;
        task.onAsyncPreExecute();
    }

    // executed on UI thread when progress values are published.
    @Override
    protected void onProgressUpdate(Integer... values) {
        task.onAsyncProgressChanged(values);
    }

    // executed on a background thread
    @Override
    protected Void doInBackground(Void... params) {
        isRunning = true;
        // The value returned by onAsyncRun is dropped, so onAsyncPostExecute always receives null.
        task.onAsyncRun(params);
        return null;
    }

    // executed on UI thread when the background work is done
    @Override
    protected void onPostExecute(Void result) {
        isRunning = false;
        task.onAsyncPostExecute(result);
    }

    /**
     * Meant to be called from onAsyncRun on the background thread. publishProgress hands the
     * values to onAsyncProgressChanged on the UI thread.
     */
    public void setProgress(Integer[] values) {
        this.publishProgress(values);
    }

    /**
     * Callbacks run in this order: pre-execute, run with any progress updates, then post-execute.
     * Only onAsyncRun runs off the UI thread.
     */
    public interface OnAsyncTaskState {

        void onAsyncPreExecute();

        void onAsyncProgressChanged(Integer... values);

        Void onAsyncRun(Void... params);

        void onAsyncPostExecute(Void result);

    }
}
