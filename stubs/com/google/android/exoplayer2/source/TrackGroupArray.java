// Stand-in for ExoPlayer 2 (not served here): the members the app calls.
package com.google.android.exoplayer2.source;

/**
 * Empty, unlike ExoPlayer's.
 */
public class TrackGroupArray {
}
