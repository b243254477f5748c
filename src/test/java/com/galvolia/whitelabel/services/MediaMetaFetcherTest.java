/*
 * Checks MediaMetaFetcher against a LocalServer in two ways. Through MusicServiceExample, it
 * checks the title shown during playback and its later refresh. Directly, with this test object
 * subscribed on the fetcher's bus, it collects the posted titles. Each test gets its own server,
 * stopped in @After.
 */
package com.galvolia.whitelabel.services;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.galvolia.whitelabel.LocalServer;
import com.galvolia.whitelabel.MusicServiceExample;
import com.galvolia.whitelabel.events.MetaFetcherEvent;
import com.galvolia.whitelabel.pojos.Podcast;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaMetaFetcherTest {
    private final LocalServer server = new LocalServer();
    private final List<String> titles = new ArrayList<>();

    /**
     * Declares throws Exception because the LocalServer field's constructor can throw IOException.
     */
    public MediaMetaFetcherTest() throws Exception {
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Subscribe
    public void onMetaFetcherEvent(MetaFetcherEvent event) {
        titles.add(event.getMeta());
    }

    @Test
    public void theStreamTitleIsShownAndRefreshedWhilePlaying() throws Exception {
        MusicServiceExample host = new MusicServiceExample();
        host.start(List.of(new Podcast("Radio", server.url("/icy"))));
        host.step("PLAY");
        // The first ICY request to /icy returns "Song 1", which shows both as the notification
        // title and as the item's name.
        assertEquals("Song 1", host.title());
        assertEquals("Song 1", host.service.getCurrentSong().getAudioName());
        // Twenty seconds on the looper clock trigger a second fetch, so the count-based title
        // becomes "Song 2".
        host.step("WAIT:20");
        assertEquals("Song 2", host.service.getCurrentSong().getAudioName());
        host.step("PAUSE");
        host.step("WAIT:40");
        // Exactly two ICY fetches, so none happened during the 40 paused seconds.
        assertEquals(2, server.count("/icy icy"));
        host.step("PLAY");
        // Playing again fetches once more, which gives the third title.
        assertEquals("Song 3", host.title());
    }

    @Test
    public void aStreamWithoutMetadataOrTitlePostsNothing() {
        // /file has no icy-metaint and /notitle has no StreamTitle, so only /icy posts;
        // unregistering after each path keeps only one subscription live at a time.
        for (String path : new String[] {"/file", "/notitle", "/icy"}) {
            // onHandleIntent runs on the test thread, and the event is delivered only when the
            // main looper is idled.
            MediaMetaFetcher fetcher = Robolectric.buildIntentService(MediaMetaFetcher.class).create().get();
            fetcher.mBus.register(this);
            fetcher.onHandleIntent(new Intent().putExtra("URL_KEY", server.url(path)));
            shadowOf(getMainLooper()).idle();
            fetcher.mBus.unregister(this);
        }
        // This server has seen one ICY request to /icy, so the single title is "Song 1".
        assertEquals(List.of("Song 1"), titles);
    }
}
