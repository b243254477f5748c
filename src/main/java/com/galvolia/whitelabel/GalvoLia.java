/*
 * Builds the app-wide Dagger object graph from AppModule when the process starts. Services reach
 * that graph through instance(context) to inject themselves, so they share its singleton Bus.
 */
package com.galvolia.whitelabel;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.galvolia.whitelabel.modules.AppModule;

import dagger.ObjectGraph;

public class GalvoLia extends Application {
    private ObjectGraph mGalvoliaGraph;

    /**
     * Works only while the process's Application is this class; otherwise the cast throws
     * ClassCastException.
     */
    public static GalvoLia instance(Context context) {
        return (GalvoLia) context.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mGalvoliaGraph = ObjectGraph.create(new AppModule());
    }

    public ObjectGraph getGalvoliaGraph() {
        return mGalvoliaGraph;
    }

    public Class<? extends Activity> getMainActivityClass() {
        return MainActivity.class;
    }
}
