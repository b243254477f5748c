/*
 * Extends AppModule's graph (addsTo) with a binding for the Service passed in, for injecting
 * MusicService; library = true keeps Dagger from flagging the provider as unused.
 */
package com.galvolia.whitelabel.modules;

import android.app.Service;

import com.galvolia.whitelabel.services.MusicService;

import dagger.Module;
import dagger.Provides;

@Module(injects = MusicService.class, addsTo = AppModule.class, library = true)
public class GalvoLiaModule {
    private final Service mService;

    public GalvoLiaModule(Service service) {
        mService = service;
    }

    @Provides Service provideService() {
        return mService;
    }
}
