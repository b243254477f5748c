// Stand-in for ExoPlayer 2 (not served here): the members the app calls.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;

/** A source of media bytes: opened on a URI, read to its end (-1), closed (from any thread, to cancel). */
public interface DataSource {
    /**
     * ExoPlayer's open takes a DataSpec and returns the length.
     */
    void open(Uri uri) throws IOException;

    int read(byte[] buffer, int offset, int length) throws IOException;

    void close();

    interface Factory {
        DataSource createDataSource();
    }
}
