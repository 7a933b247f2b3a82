/*
 * Runs one HTTP GET per execute() on AsyncTask's background thread and returns the whole body,
 * read into memory and decoded as UTF-8. On success, AsyncTask calls onPostExecute on the main
 * thread, which passes the body and the stored request code to the listener. An IOException goes
 * through publishProgress to onProgressUpdate instead, and cancel(false) keeps onPostExecute from
 * running for that task. The listener and request code are read only on the main thread when
 * results arrive.
 */
package com.weather.widget;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a weather service address (built by WeatherParser) over HTTP. The body goes to the
 * listener's onTaskResult with the request code; a failure goes to onTaskError and cancels the
 * task, so that a caller waiting in get() sees it fail too.
 */
public class WeatherTask extends AsyncTask<String, Exception, String> {

    private WeatherTaskListener listener;

    private int requestCode;

    public final void setListener(WeatherTaskListener listener) {
        this.listener = listener;
    }

    public final void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    @Override
    protected final String doInBackground(String... params) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(params[0]).openConnection();
            // Connecting and reading each time out after 15 s, so a stalled server fails the task
            // instead of holding the thread.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // read returns -1 at the end of the stream. The > 0 test also stops on 0, which a
                // blocking read into a non-empty buffer does not return.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                // An HTTP status of 400 or more makes getInputStream throw an IOException, so
                // error bodies are never returned as results.
                return body.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // The error is posted before the cancel wakes get(), so the listener hears it first.
            publishProgress(e);
            // cancel(false) does not interrupt this thread. Once the task is cancelled, AsyncTask
            // skips onPostExecute, so the listener hears only the error.
            cancel(false);
            return null;
        }
    }

    @Override
    protected final void onProgressUpdate(Exception... errors) {
        if (listener != null) {
            listener.onTaskError(errors[0]);
        }
    }

    @Override
    protected final void onPostExecute(String body) {
        if (listener != null) {
            listener.onTaskResult(body, requestCode);
        }
    }

    public interface WeatherTaskListener {

        void onTaskResult(String value, int requestCode);

        void onTaskError(Exception e);
    }
}
