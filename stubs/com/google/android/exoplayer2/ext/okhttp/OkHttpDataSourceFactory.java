// Stand-in for ExoPlayer 2 (not served here): the members the app calls.
package com.google.android.exoplayer2.ext.okhttp;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/** Loads media over HTTP with OkHttp. */
public final class OkHttpDataSourceFactory implements DataSource.Factory {
    private final Call.Factory callFactory;
    private final String userAgent;

    /**
     * The transferListener is ignored here, while in ExoPlayer it is told of each transfer.
     */
    public OkHttpDataSourceFactory(Call.Factory callFactory, String userAgent, Object transferListener) {
        this.callFactory = callFactory;
        this.userAgent = userAgent;
    }

    @Override
    public DataSource createDataSource() {
        return new DataSource() {
            private Call call;
                    private InputStream stream;

            @Override
            public void open(Uri uri) throws IOException {
                call = callFactory.newCall(new Request.Builder().url(uri.toString()).header("User-Agent", userAgent).build());
                Response response = call.execute();
                if (!response.isSuccessful()) {
                    response.close();
                    // ExoPlayer throws its InvalidResponseCodeException here, an IOException that
                    // carries the code.
                    throw new IOException("Response code: " + response.code());
                }
                stream = response.body().byteStream();
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                return stream.read(buffer, offset, length);
            }

            /** Cancelling the call closes its connection, and is safe from any thread. */
            @Override
            public void close() {
                if (call != null) call.cancel();
            }
        };
    }
}
