// Stand-in for ExoPlayer 2 (not served here): the members the app calls.
package com.google.android.exoplayer2.trackselection;

/** Track selection has no part in this stand-in: it decodes nothing. */
public interface TrackSelector {
}
