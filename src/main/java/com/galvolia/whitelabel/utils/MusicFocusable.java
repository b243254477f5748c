/*
 * Callback contract that AudioFocusHelper drives: canDuck true means playback may go on more
 * quietly, false means it should pause.
 */
package com.galvolia.whitelabel.utils;

/** Told by AudioFocusHelper when audio focus is gained or lost. */
public interface MusicFocusable {
    void onGainedAudioFocus();

    void onLostAudioFocus(boolean canDuck);
}
