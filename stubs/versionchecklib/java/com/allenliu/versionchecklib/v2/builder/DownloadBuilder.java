/*
 * Stand-in for com.allenliu.versionchecklib (see AllenVersionChecker): runs the version request,
 * if any, and hands the download to Android's DownloadManager. With the JVM property
 * miletix.server set, the request goes to that server, keeping its path and query.
 */
package com.allenliu.versionchecklib.v2.builder;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.allenliu.versionchecklib.v2.callback.ForceUpdateListener;
import com.allenliu.versionchecklib.v2.callback.RequestVersionListener;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadBuilder {
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private final RequestVersionBuilder requestVersionBuilder;
    private final RequestVersionListener requestVersionListener;
    private UIData uiData;
    private ForceUpdateListener forceUpdateListener;

    DownloadBuilder(RequestVersionBuilder requestVersionBuilder, RequestVersionListener listener) {
        this.requestVersionBuilder = requestVersionBuilder;
        this.requestVersionListener = listener;
    }

    public DownloadBuilder(UIData uiData) {
        this(null, null);
        this.uiData = uiData;
    }

    /**
     * Marks the update as forced. With no dialog to refuse it, the listener is only kept.
     */
    public DownloadBuilder setForceUpdateListener(ForceUpdateListener forceUpdateListener) {
        this.forceUpdateListener = forceUpdateListener;
        return this;
    }

    public void excuteMission(final Context context) {
        if (requestVersionBuilder == null) {
            download(context, uiData);
            return;
        }
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        Request request = new Request.Builder().url(serverUrl(requestVersionBuilder.requestUrl)).build();
        CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        requestVersionListener.onRequestVersionFailure(e.getMessage());
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body of any reply goes to onRequestVersionSuccess, error statuses included,
                // and the response code is never checked; the library sends an unsuccessful reply
                // to onRequestVersionFailure instead.
                final String body = response.body() == null ? "" : response.body().string();
                response.close();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        download(context, requestVersionListener.onRequestVersionSuccess(body));
                    }
                });
            }
        });
    }

    private static HttpUrl serverUrl(String url) {
        HttpUrl requestUrl = HttpUrl.get(url);
        String server = System.getProperty("miletix.server");
        HttpUrl target = server == null ? null : HttpUrl.parse(server);
        if (target == null) {
            return requestUrl;
        }
        return requestUrl.newBuilder().scheme(target.scheme()).host(target.host()).port(target.port()).build();
    }

    private static void download(Context context, UIData data) {
        if (data == null) {
            return;
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(data.downloadUrl))
                .setTitle(data.title)
                .setDescription(data.content)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // The stub stops at enqueueing, so nothing opens or installs the finished file, which the
        // library does after its own download.
        manager.enqueue(request);
    }
}
