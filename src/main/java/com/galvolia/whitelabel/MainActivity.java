/*
 * Forwards a notification tap. When the activity starts with action ACTION_STOP_MEDIA, it sends
 * MusicService its ACTION_STOP start intent; it never sets a content view.
 */
package com.galvolia.whitelabel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galvolia.whitelabel.services.MusicService;

public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The playback notification opens this activity with ACTION_STOP_MEDIA ("touch to stop").
        if ("ACTION_STOP_MEDIA".equals(getIntent().getAction())) {
            startService(new Intent(this, MusicService.class).setAction(MusicService.ACTION_STOP));
        }
    }
}
