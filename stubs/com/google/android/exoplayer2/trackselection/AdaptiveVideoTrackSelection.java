// Stand-in for ExoPlayer 2 (not served here): the members the app calls.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.BandwidthMeter;

public class AdaptiveVideoTrackSelection {
    public static final class Factory implements TrackSelection.Factory {
        /**
         * The bandwidth meter is ignored here.
         */
        public Factory(BandwidthMeter bandwidthMeter) {
        }
    }
}
