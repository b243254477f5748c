/*
 * Subclass that only passes the media-button PendingIntent to RemoteControlClient's constructor;
 * every state call lands on the framework class.
 */
package com.galvolia.whitelabel.utils;

import android.app.PendingIntent;
import android.media.RemoteControlClient;

/** Lock-screen controls: playback state, transport flags and metadata, published once registered. */
public class RemoteControlClientCompat extends RemoteControlClient {
    public RemoteControlClientCompat(PendingIntent mediaButtonIntent) {
        super(mediaButtonIntent);
    }
}
