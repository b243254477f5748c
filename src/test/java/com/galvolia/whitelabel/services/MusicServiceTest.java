/*
 * Behavioural tests of MusicService driven through MusicServiceExample and a LocalServer. Each
 * test loads a playlist of server paths, runs steps, and checks the service's queries, the
 * notification, the server's request counts and Robolectric shadows of the Wi-Fi and audio
 * managers. Private fields such as mPlayer and mRemoteControlClientCompat are read by reflection,
 * so renaming them breaks these tests.
 */
package com.galvolia.whitelabel.services;

import static com.galvolia.whitelabel.services.MusicService.EVENT_MEDIA_PLAYED_FAILED;
import static com.galvolia.whitelabel.services.MusicService.EVENT_PLAYER_STATE_CHANGED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.RemoteControlClient;
import android.net.wifi.WifiManager;

import com.galvolia.whitelabel.LocalServer;
import com.galvolia.whitelabel.MusicServiceExample;
import com.galvolia.whitelabel.pojos.Podcast;
import com.google.android.exoplayer2.SimpleExoPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {
    private final LocalServer server = new LocalServer();
    private final MusicServiceExample host = new MusicServiceExample();

    public MusicServiceTest() throws Exception {
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void start(String... paths) throws Exception {
        List<Podcast> songs = new ArrayList<>();
        // "/live1" becomes a Podcast named live1 with the server's URL for that path.
        for (String path : paths) songs.add(new Podcast(path.substring(1), server.url(path)));
        host.start(songs);
    }

    private String item() {
        return host.service.getCurrentSong().getAudioName();
    }

    @Test
    public void startsWithTheAppsOneBus() {
        // Both objects are built fresh, and assertSame shows they hold one Bus, the singleton
        // AppModule provides.
        MusicService service = Robolectric.buildService(MusicService.class).create().get();
        MediaMetaFetcher fetcher = Robolectric.buildIntentService(MediaMetaFetcher.class).create().get();
        assertNotNull(service.mBus);
        assertSame(fetcher.mBus, service.mBus);
    }

    @Test
    public void urlListReplacesThePlaylist() throws Exception {
        start("/live1", "/live2");
        // A second URL_LIST replaces the first list, so NEXT on the one-item list stays on live3.
        start("/live3");
        host.step("PLAY");
        assertEquals("live3", item());
        host.step("NEXT");
        assertEquals("live3", item());
    }

    @Test
    public void playStartsTheFirstItemAndShowsItsNameOnceReady() throws Exception {
        start("/live1", "/live2");
        // Calls startService without settle so the title is checked before the stream is ready,
        // while it still carries " (Loading)".
        host.startService(new Intent(MusicService.ACTION_PLAY));
        assertEquals("live1 (Loading)", host.title());
        host.settle();
        assertEquals("live1", host.title());
        // The counts show that only the first item was requested, and only once.
        assertEquals(1, server.count("/live1"));
        assertEquals(0, server.count("/live2"));
    }

    @Test
    public void pauseKeepsThePlayerAndPlayResumesIt() throws Exception {
        start("/live1");
        host.step("PLAY");
        host.step("PAUSE");
        assertFalse(host.service.playerIsPlaying());
        // Pausing leaves the foreground and releases the Wi-Fi lock but keeps the player. Resuming
        // therefore makes no second request (the count stays 1) and takes the lock again.
        assertTrue(shadowOf(host.service).isForegroundStopped());
        WifiManager wifi = (WifiManager) host.app.getSystemService(Context.WIFI_SERVICE);
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
        host.step("PLAY");
        assertTrue(host.service.playerIsPlaying());
        assertEquals(1, shadowOf(wifi).getActiveLockCount());
        assertEquals("live1", host.title());
        assertEquals(1, server.count("/live1"));
    }

    @Test
    public void toggleSwitchesBetweenPlayAndPause() throws Exception {
        start("/live1");
        host.step("TOGGLE_PLAYBACK");
        assertTrue(host.service.playerIsPlaying());
        host.step("TOGGLE_PLAYBACK");
        assertFalse(host.service.playerIsPlaying());
    }

    @Test
    public void nextAndBackWrapAtBothEnds() throws Exception {
        start("/live1", "/live2", "/live3");
        host.step("PLAY");
        // BACK from the first item wraps to the last, and NEXT from the last wraps to the first.
        host.step("BACK");
        assertEquals("live3", item());
        host.step("NEXT");
        assertEquals("live1", item());
        host.step("NEXT");
        assertEquals("live2", item());
    }

    @Test
    public void playAtIndexIgnoresAnIndexOutOfRange() throws Exception {
        start("/live1", "/live2");
        host.step("PLAY_AT_INDEX:1");
        assertEquals("live2", item());
        // Index 2 on a two-item list is ignored: the item stays live2 and no new request is made.
        host.step("PLAY_AT_INDEX:2");
        assertEquals("live2", item());
        assertEquals(1, server.count("/live2"));
    }

    @Test
    public void stopReleasesEverythingAndStopsTheService() throws Exception {
        start("/live1");
        host.step("PLAY");
        host.step("STOP");
        // STOP makes the service stop itself, so the host destroys it and drops the controller;
        // the notification is gone and focus was abandoned.
        assertNull(host.controller);
        assertFalse(host.service.playerIsPlaying());
        assertNull(host.notification());
        assertNotNull(shadowOf((AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE)).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void anEndedItemPlaysTheNextUntilTheLast() throws Exception {
        // /file bodies end after 1000 bytes, so playing runs from file1 on to file2, which ends
        // without wrapping; each file is fetched once.
        start("/file1", "/file2");
        host.step("PLAY");
        assertEquals("file2", item());
        assertEquals(1, server.count("/file1"));
        assertEquals(1, server.count("/file2"));
    }

    @Test
    public void anItemThatFailsReleasesThePlayerAndPlayTriesAgain() throws Exception {
        start("/missing");
        // A 404 broadcasts the failure and leaves nothing playing; PLAY afterwards requests the
        // URL again.
        assertTrue(host.step("PLAY").contains(EVENT_MEDIA_PLAYED_FAILED));
        assertFalse(host.service.playerIsPlaying());
        host.step("PLAY");
        assertEquals(2, server.count("/missing"));
    }

    @Test
    public void queriesAndBroadcastsFollowThePlayer() throws Exception {
        start("/live1");
        host.startService(new Intent(MusicService.ACTION_PLAY));
        // Straight after PLAY, before settle, the service reports buffering and playing at the
        // same time.
        assertTrue(host.service.playerIsBuffering() && host.service.playerIsPlaying());
        host.settle();
        assertFalse(host.service.playerIsBuffering());
        assertTrue(host.broadcasts.contains(EVENT_PLAYER_STATE_CHANGED));
        // The PAUSE line must show playing=false with a state-change broadcast listed first.
        assertTrue(host.step("PAUSE").matches("PAUSE: playing=false .* broadcasts=\\[" + EVENT_PLAYER_STATE_CHANGED + ".*"));
    }

    @Test
    public void audioFocusLossPausesUntilGainedAndDuckingLowersTheVolume() throws Exception {
        start("/live1");
        host.step("PLAY");
        // Ducking keeps playback going at a tenth of the volume, and GAIN restores full volume. A
        // transient loss pauses and GAIN resumes, but a user PAUSE during the loss beats the later
        // GAIN.
        host.step("FOCUS:LOSS_TRANSIENT_CAN_DUCK");
        assertTrue(host.service.playerIsPlaying());
        assertEquals(0.1f, volume(), 0);
        host.step("FOCUS:GAIN");
        assertEquals(1f, volume(), 0);
        host.step("FOCUS:LOSS_TRANSIENT");
        assertFalse(host.service.playerIsPlaying());
        host.step("FOCUS:GAIN");
        assertTrue(host.service.playerIsPlaying());
        host.step("FOCUS:LOSS_TRANSIENT");
        host.step("PAUSE");
        host.step("FOCUS:GAIN");
        assertFalse(host.service.playerIsPlaying());
    }

    private float volume() throws Exception {
        // mPlayer is read by reflection and cast to SimpleExoPlayer to get its volume.
        return ((SimpleExoPlayer) field(MusicService.class, host.service, "mPlayer")).getVolume();
    }

    private static Object field(Class<?> type, Object object, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    @Test
    public void lockScreenControlsShowTheStateAndTheItem() throws Exception {
        start("/live1");
        host.step("PLAY");
        // Reads the framework RemoteControlClient's private fields by reflection, so this depends
        // on their names under Robolectric.
        RemoteControlClient client = (RemoteControlClient) field(MusicService.class, host.service, "mRemoteControlClientCompat");
        assertNotNull(client.getMediaSession());
        // The flags offer play, pause, next and stop, but not previous.
        assertEquals(RemoteControlClient.FLAG_KEY_MEDIA_PLAY | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE
                | RemoteControlClient.FLAG_KEY_MEDIA_NEXT | RemoteControlClient.FLAG_KEY_MEDIA_STOP,
                field(RemoteControlClient.class, client, "mTransportControlFlags"));
        MediaMetadata metadata = (MediaMetadata) field(RemoteControlClient.class, client, "mMediaMetadata");
        assertEquals("live1", metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        assertNotNull(metadata.getBitmap(MediaMetadata.METADATA_KEY_ART));
        assertEquals(RemoteControlClient.PLAYSTATE_PLAYING, field(RemoteControlClient.class, client, "mPlaybackState"));
        host.step("PAUSE");
        assertEquals(RemoteControlClient.PLAYSTATE_PAUSED, field(RemoteControlClient.class, client, "mPlaybackState"));
    }

    @Test
    public void mediaButtonsDriveTheService() throws Exception {
        start("/live1", "/live2", "/live3");
        // Each key goes through MusicIntentReceiver, so this checks the key-to-action mapping end
        // to end; MEDIA_STOP ends the service.
        host.step("KEY:MEDIA_PLAY_PAUSE");
        assertTrue(host.service.playerIsPlaying());
        host.step("KEY:MEDIA_NEXT");
        assertEquals("live2", item());
        host.step("KEY:MEDIA_PREVIOUS");
        assertEquals("live1", item());
        host.step("KEY:MEDIA_STOP");
        assertNull(host.controller);
    }

    @Test
    public void touchingTheNotificationStopsPlayback() throws Exception {
        start("/live1");
        host.step("PLAY");
        // The content intent carries ACTION_STOP_MEDIA; TAP launches MainActivity with it, and the
        // activity stops the service.
        assertEquals("ACTION_STOP_MEDIA", shadowOf(host.notification().contentIntent).getSavedIntent().getAction());
        host.step("TAP");
        assertNull(host.controller);
        assertFalse(host.service.playerIsPlaying());
    }
}
