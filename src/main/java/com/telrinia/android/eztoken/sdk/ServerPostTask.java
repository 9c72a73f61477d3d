/*
 * Wraps one HttpClient.post call in an AsyncTask. doInBackground does the blocking request, and
 * onPostExecute sorts the reply by its prefix into the listener's success or failure method. The
 * listener must also be a Context, because it is cast to one for the client. requestType is read
 * only when the result is delivered, so it has to be set before the task can finish; resultCode is
 * always 0.
 */
package com.telrinia.android.eztoken.sdk;

import android.content.Context;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Posts a body (the second execute argument) to a gateway URL (the first) off the main thread and
 * reports on the main thread: the reply text to didFinishLoadData (a timeout as "socket
 * timeout…"), a failure to didFailLoadData. The last argument of both is the request type set.
 */
public class ServerPostTask extends AsyncTask<String, Void, String> {

    public interface LoadDataListener {
        void didFinishLoadData(String result, int resultCode, int requestType);

        void didFailLoadData(String result, int resultCode, int requestType);
    }

    private final LoadDataListener listener;
    private int requestType;

    public ServerPostTask(LoadDataListener listener) {
        this.listener = listener;
    }

    public void setRequestType(int requestType) {
        this.requestType = requestType;
    }

    @Override
    protected String doInBackground(String... request) {
        // No extra headers are sent, so the body goes out as JSON.
        return HttpClient.getInstance((Context) listener).post((Context) listener, request[0], new HashMap<String, String>(), request[1]);
    }

    @Override
    protected void onPostExecute(String result) {
        // Only these two prefixes count as failures; any other text, including an empty body, is
        // passed on as a reply.
        if (result == null || result.startsWith("Error") || result.startsWith("CertPathValidatorException")) {
            listener.didFailLoadData(result, 0, requestType);
        } else {
            listener.didFinishLoadData(result, 0, requestType);
        }
    }
}
