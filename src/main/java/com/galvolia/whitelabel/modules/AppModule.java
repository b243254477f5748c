/*
 * Root Dagger module: provides one Otto Bus for the whole graph and names MediaMetaFetcher as an
 * injection target.
 */
package com.galvolia.whitelabel.modules;

import com.galvolia.whitelabel.services.MediaMetaFetcher;
import com.squareup.otto.Bus;

import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;

@Module(injects = MediaMetaFetcher.class)
public class AppModule {
    @Provides @Singleton Bus provideBus() {
        return new Bus();
    }
}
