// Stand-in for ExoPlayer 2 (not served here): the members the app calls.
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.TrackSelector;

public final class ExoPlayerFactory {
    /** Must be called on a thread with a Looper: the player reports to its listeners there. */
    public static SimpleExoPlayer newSimpleInstance(Context context, TrackSelector trackSelector,
                                                    DefaultLoadControl loadControl) {
        // All three arguments are ignored, unlike in ExoPlayer, which builds the player from them.
        return new SimpleExoPlayer();
    }
}
