package com.fenvevo.merchant.Network;

import android.os.AsyncTask;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Downloads of files the backend points at (firmware, reader configurations). */
public class NetworkUtils {

    /** GETs the URL with the SDK's HTTP client; the caller reads and closes the response. */
    public static Response downloadFile(String url) throws IOException {
        Response response = CoreState.Instance().get(OkHttpClient.class)
                .newCall(new Request.Builder().url(url).build()).execute();
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("Download of " + url + " failed: HTTP " + response.code());
        }
        return response;
    }

    /** Downloads the text at a URL in the background and hands it to a callback on the main thread. */
    public static class DownloadTask extends AsyncTask<String, Void, String> {

        public interface Callback {
            void onSuccess(String response);

            void onError();

            void onCancelled();
        }

        private final Callback mCallback;

        public DownloadTask(Callback callback) {
            mCallback = callback;
        }

        @Override
        protected String doInBackground(String... urls) {
            try (Response response = downloadFile(urls[0])) {
                return response.body().string();
            } catch (IOException e) {
                Log.e("Download failed", e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (result == null) {
                mCallback.onError();
            } else {
                mCallback.onSuccess(result);
            }
        }

        @Override
        protected void onCancelled() {
            mCallback.onCancelled();
        }
    }
}
