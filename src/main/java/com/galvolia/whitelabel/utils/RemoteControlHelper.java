/*
 * Hands the client to AudioManager's registration call unchanged, on every API level.
 */
package com.galvolia.whitelabel.utils;

import android.media.AudioManager;

public class RemoteControlHelper {
    public static void registerRemoteControlClient(AudioManager audioManager, RemoteControlClientCompat client) {
        audioManager.registerRemoteControlClient(client);
    }
}
