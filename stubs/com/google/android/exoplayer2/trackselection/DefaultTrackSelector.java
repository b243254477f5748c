// Stand-in for ExoPlayer 2 (not served here): the members the app calls.
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector implements TrackSelector {
    /**
     * Ignores the factory, unlike ExoPlayer.
     */
    public DefaultTrackSelector(TrackSelection.Factory adaptiveVideoTrackSelectionFactory) {
    }
}
