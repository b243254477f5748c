/*
 * Acts only on key-down events, so each press starts MusicService once instead of twice (down and
 * up). The key code selects one of MusicService's action strings, and the intent goes through
 * startService, which creates the service if needed. Intents without a KeyEvent and unmapped keys
 * do nothing.
 */
package com.galvolia.whitelabel.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.galvolia.whitelabel.services.MusicService;

/** The media-button receiver: turns a media key press into MusicService's start intent. */
public class MusicIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) return;
        String action;
        switch (event.getKeyCode()) {
            // The headset hook and play/pause both toggle, so a one-button headset can both start
            // and pause playback.
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                action = MusicService.ACTION_TOGGLE_PLAYBACK;
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                action = MusicService.ACTION_PLAY;
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                action = MusicService.ACTION_PAUSE;
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                action = MusicService.ACTION_STOP;
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                action = MusicService.ACTION_NEXT;
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                // MEDIA_PREVIOUS maps to ACTION_BACK; the tests show it wrapping from the first
                // item to the last.
                action = MusicService.ACTION_BACK;
                break;
            default:
                return;
        }
        context.startService(new Intent(context, MusicService.class).setAction(action));
    }
}
