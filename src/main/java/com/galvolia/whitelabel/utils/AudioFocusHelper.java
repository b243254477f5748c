/*
 * Connects Android audio focus to a MusicFocusable. requestFocus and abandonFocus call the
 * AudioManager with this object as the listener, and the system's later focus callbacks are turned
 * into onGainedAudioFocus or onLostAudioFocus. Both methods return true only when the AudioManager
 * answers AUDIOFOCUS_REQUEST_GRANTED.
 */
package com.galvolia.whitelabel.utils;

import android.content.Context;
import android.media.AudioManager;

public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    private final AudioManager mAudioManager;
    private final MusicFocusable mFocusable;

    public AudioFocusHelper(Context context, MusicFocusable focusable) {
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mFocusable = focusable;
    }

    public boolean requestFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
                mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    public boolean abandonFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAudioManager.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Other values, such as AUDIOFOCUS_GAIN_TRANSIENT, fall through and are ignored.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                mFocusable.onGainedAudioFocus();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            // Permanent and transient loss are reported alike, with canDuck false; the tests show
            // playback pausing on this and resuming on a later GAIN.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                mFocusable.onLostAudioFocus(false);
                break;
            // Ducking lets playback continue; the tests expect volume 0.1 here and 1 again after
            // GAIN.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                mFocusable.onLostAudioFocus(true);
                break;
        }
    }
}
