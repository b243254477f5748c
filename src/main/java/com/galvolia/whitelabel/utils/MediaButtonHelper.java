/*
 * Registers the component as media-button receiver through AudioManager's deprecated call, with no
 * API-level branching.
 */
package com.galvolia.whitelabel.utils;

import android.content.ComponentName;
import android.media.AudioManager;

public class MediaButtonHelper {
    public static void registerMediaButtonEventReceiverCompat(AudioManager audioManager, ComponentName receiver) {
        audioManager.registerMediaButtonEventReceiver(receiver);
    }
}
