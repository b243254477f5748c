// Stand-in for ExoPlayer 2 (not served here): the members the app calls.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

/**
 * ExoPlayer's MediaSource has no open method.
 */
public interface MediaSource {
    /** Opens the media for reading. */
    DataSource open() throws IOException;
}
