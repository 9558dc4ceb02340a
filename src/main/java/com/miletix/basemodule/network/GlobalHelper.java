package com.miletix.basemodule.network;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class GlobalHelper {
    /**
     * JVM system property naming the server that every request goes to, for example
     * http://127.0.0.1:8080/. Unset, each service keeps its own host.
     */
    public static final String SERVER_PROPERTY = "miletix.server";

    /**
     * The one OkHttpClient that every Retrofit service shares. With SERVER_PROPERTY set, a request
     * keeps its path and query and takes that server's scheme, host and port.
     */
    public static final OkHttpClient client = new OkHttpClient.Builder()
            .addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request request = chain.request();
                    String server = System.getProperty(SERVER_PROPERTY);
                    HttpUrl target = server == null ? null : HttpUrl.parse(server);
                    if (target != null) {
                        HttpUrl url = request.url().newBuilder()
                                .scheme(target.scheme())
                                .host(target.host())
                                .port(target.port())
                                .build();
                        request = request.newBuilder().url(url).build();
                    }
                    return chain.proceed(request);
                }
            })
            .build();
}
