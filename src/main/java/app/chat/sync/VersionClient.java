/*
 * Fetches a version string over HTTP with Retrofit and hands it to a listener, retrying after
 * failures. getInstance keeps one shared client whose retryCount is counted by every
 * VersionCallback. Callbacks run on the main thread because the callback executor posts to a
 * main-looper Handler. A successful read resets the count and passes the trimmed text to
 * checkVersion. After the third failure in a row, clearCacheAndRestart is called instead.
 */
package app.chat.sync;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.webbridge.CacheCleaner;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Headers;

public class VersionClient {

	public static String baseUrl = "https://m.chatapp.example/mobile/".replace("mobile","api");
	public VersionService api = null;
    public static VersionClient instance = null;
	/**
	 * Failure count shared by every check made through this client; a version read resets it to 0.
	 */
	public int retryCount = 0;

    /**
     * Created on the first call; every later call returns that same object.
     */
    public static VersionClient getInstance() {
        if (instance == null) instance = new VersionClient();
        return instance;
    }

    public VersionClient() {
        // Posting to a main-looper Handler makes onResponse and onFailure run on the UI thread.
        Retrofit.Builder retrofitBuilder = new Retrofit.Builder()
                .callFactory(new OkHttpClient())
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .baseUrl(baseUrl);

        Retrofit restAdapter = retrofitBuilder.build();
        this.api = restAdapter.create(VersionService.class);
    }


	/**
	 * Each call enqueues a fresh request with a new callback, but all callbacks share this
	 * client's retryCount.
	 */
	public void checkVersion(VersionListener listener) {
		Call<ResponseBody> call = api.getVersion();
		call.enqueue(new VersionCallback(this, listener));
	}

	public interface VersionListener {
		void clearCacheAndRestart();

		void checkVersion(String v);
	}


	public interface VersionService {
		/**
		 * Asks that the response not be served from a cache, so each check sees the current
		 * version.
		 */
		@Headers("Cache-control: no-cache")
		@GET("v1/pub/spaver")
		Call<ResponseBody> getVersion();
	}

    public static class VersionCallback implements Callback<ResponseBody> {

        private final VersionClient client;
        private final VersionListener listener;

        public VersionCallback(VersionClient client, VersionListener listener) {
            this.client = client;
            this.listener = listener;
        }

        /**
         * The count is incremented before the comparison: 0→1 and 1→2 retry, 2→3 gives up, so at
         * most three attempts are made. The listener is cast to CacheCleaner, so it must be of
         * that type.
         */
        @Override
        public void onFailure(Call<ResponseBody> call, Throwable t) {
            // 실패 횟수가 3회 미만이면 재시도
            if (++client.retryCount < 3)
                client.checkVersion(listener);
            else
                ((CacheCleaner) listener).clearCacheAndRestart();
        }

        @Override
        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            // An empty body, a read error or a failure inside the listener is counted like a
            // network failure.
            try {

                ResponseBody body = response.body();
                String ver = body.string();
				ver = ver.trim();
                // Reset only after the body has been read, so a run of read errors keeps counting.
                client.retryCount = 0;
				Log.d("aaA", "ver: " + ver);
				((CacheCleaner) listener).checkVersion(ver);

            } catch (Exception ex) {
                ex.printStackTrace();
                if (++client.retryCount < 3)
                    client.checkVersion(listener);
                else
                    ((CacheCleaner) listener).clearCacheAndRestart();
            }
        }
    }

}
