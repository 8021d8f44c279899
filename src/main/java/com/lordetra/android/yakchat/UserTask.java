package com.lordetra.android.yakchat;

import android.os.AsyncTask;

/**
 * Base of the app's background tasks: onPreExecute runs on the UI thread, doInBackground on a
 * worker thread, onPostExecute back on the UI thread. Subclasses override them as public.
 */
public abstract class UserTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
