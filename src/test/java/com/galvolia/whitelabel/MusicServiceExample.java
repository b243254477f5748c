/*
 * Runs MusicService under Robolectric and plays the parts Android and the app's receivers would.
 * start registers broadcast listeners and sends the playlist. step turns one action string into a
 * start intent, key press, focus callback, notification tap or clock advance. settle then runs the
 * main looper and any started services until playback is quiet. startService does the system's
 * share of the service lifecycle. Tests create one instance each and read its public fields
 * directly.
 */
package com.galvolia.whitelabel;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;

import com.galvolia.whitelabel.pojos.Podcast;
import com.galvolia.whitelabel.services.MediaMetaFetcher;
import com.galvolia.whitelabel.services.MusicService;
import com.galvolia.whitelabel.utils.MusicIntentReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's host (see README): creates and binds MusicService, hands it the playlist (-Dsongs) and each
 * action (-Dactions), runs what the app's own components start, and prints a line for each step.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicServiceExample {
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Actions of the local broadcasts received since the last report; line clears it.
     */
    public final List<String> broadcasts = new ArrayList<>();
    /**
     * Null whenever no MusicService is alive: set on the first start and cleared when the service
     * stops itself.
     */
    public ServiceController<MusicService> controller;
    public MusicService service;

    @Test
    public void run() throws Exception {
        List<Podcast> songs = new ArrayList<>();
        // -Dsongs is a comma-separated list of name=url pairs. Entries without '=' are skipped,
        // and splitting at the first '=' only keeps later '=' in the URL, so "Radio=u?a=b" gives
        // name Radio and URL u?a=b.
        for (String song : System.getProperty("songs", "").split(",")) {
            String[] nameAndUrl = song.split("=", 2);
            if (nameAndUrl.length == 2) songs.add(new Podcast(nameAndUrl[0], nameAndUrl[1]));
        }
        System.out.println(start(songs));
        // Entries are step strings such as PLAY, PLAY_AT_INDEX:1, WAIT:20, KEY:MEDIA_NEXT,
        // FOCUS:GAIN or TAP; empty entries, including the one an unset property gives, are
        // skipped.
        for (String action : System.getProperty("actions", "").split(",")) {
            if (!action.isEmpty()) System.out.println(step(action));
        }
    }

    public String start(List<Podcast> songs) throws Exception {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        };
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(app);
        // State changes and failures both go into broadcasts, in arrival order.
        broadcastManager.registerReceiver(receiver, new IntentFilter(MusicService.EVENT_PLAYER_STATE_CHANGED));
        broadcastManager.registerReceiver(receiver, new IntentFilter(MusicService.EVENT_MEDIA_PLAYED_FAILED));
        // The first startService also creates and binds the service, so on a fresh host URL_LIST
        // is the service's first command.
        startService(new Intent(MusicService.ACTION_URL_LIST)
                .putExtra(MusicService.SONG_LIST_EXTRA_KEY, new ArrayList<>(songs)));
        settle();
        return line("URL_LIST " + songs.size());
    }

    public String step(String step) throws Exception {
        String[] parts = step.split(":", 2);
        switch (parts[0]) {
            case "WAIT":
                // Moves the main looper's clock forward and runs what falls due, such as a delayed
                // metadata re-fetch; services that work starts are run by the settle call after
                // the switch.
                shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(parts[1])));
                break;
            case "KEY":
                // The name is appended to KEYCODE_, so KEY:MEDIA_NEXT gives KEYCODE_MEDIA_NEXT;
                // only the key-down event is sent, which is the only one the receiver acts on.
                KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.keyCodeFromString("KEYCODE_" + parts[1]));
                new MusicIntentReceiver().onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, key));
                break;
            case "FOCUS":
                // Calls the listener of the most recent focus request directly, as the system
                // would; FOCUS:LOSS_TRANSIENT resolves by reflection to
                // AudioManager.AUDIOFOCUS_LOSS_TRANSIENT.
                shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener
                        .onAudioFocusChange(AudioManager.class.getField("AUDIOFOCUS_" + parts[1]).getInt(null));
                break;
            case "TAP":
                // Launches MainActivity with the intent saved inside the notification's content
                // PendingIntent, the path a user's tap takes.
                Robolectric.buildActivity(MainActivity.class, shadowOf(notification().contentIntent).getSavedIntent()).setup();
                break;
            default:
                // Any other step names a MusicService constant: PLAY resolves to the value of
                // ACTION_PLAY, and a number after ':' becomes the song-index extra.
                Intent intent = new Intent((String) MusicService.class.getField("ACTION_" + parts[0]).get(null));
                if (parts.length > 1) intent.putExtra(MusicService.SONG_INDEX_EXTRA_KEY, Integer.parseInt(parts[1]));
                startService(intent);
        }
        settle();
        return line(step);
    }

    /** What Android does with a start intent for MusicService: create it when needed, then hand it the intent. */
    public void startService(Intent intent) {
        if (controller == null) {
            controller = Robolectric.buildService(MusicService.class).create();
            // Binding once, right after creation, gives the host direct access to the service for
            // its queries.
            service = ((MusicService.MusicBinder) controller.get().onBind(intent)).getService();
        }
        // Passes flags 0 and start id 0 with the intent.
        controller.withIntent(intent).startCommand(0, 0);
        // If the command made the service stop itself, the host destroys it as Android would, and
        // a later start creates a new one; service still points at the old instance, so tests can
        // query it after STOP.
        if (shadowOf(service).isStoppedBySelf()) {
            controller.destroy();
            controller = null;
        }
    }

    /** Lets the main looper run, and the services the app starts, until the player is quiet. */
    public void settle() throws InterruptedException {
        // A quiet round starts no services and shows no buffering. Three quiet rounds in a row end
        // the loop, and 200 rounds of 50 ms sleeps (about 10 s) cap it.
        for (int quiet = 0, round = 0; quiet < 3 && round < 200; round++) {
            shadowOf(getMainLooper()).idle();
            boolean started = false;
            // Drains the services the app started, in order; the update clause records that at
            // least one was found.
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; started = true) {
                if (MediaMetaFetcher.class.getName().equals(next.getComponent().getClassName())) {
                    // MediaMetaFetcher is an IntentService, so it runs synchronously here; its bus
                    // post waits on the main looper for the next idle.
                    Robolectric.buildIntentService(MediaMetaFetcher.class, next).create().handleIntent().destroy();
                } else {
                    // Other start intents go to MusicService, which may be recreated here.
                    startService(next);
                }
            }
            // Buffering keeps the loop going because the HTTP stream loads on other threads, and
            // the sleep gives those threads time.
            quiet = started || service.playerIsBuffering() ? 0 : quiet + 1;
            Thread.sleep(50);
        }
    }

    public Notification notification() {
        // The notification posted with id 1, or null when none is showing.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    /** The title of the notification that is shown, or null. */
    public String title() {
        Notification notification = notification();
        return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    /**
     * Reports one step and clears broadcasts, so each line lists only what that step caused, for
     * example "PAUSE: playing=false buffering=false item=live1 notification=live1
     * broadcasts=[...]".
     */
    private String line(String step) {
        Podcast song = service.getCurrentSong();
        String line = step + ": playing=" + service.playerIsPlaying() + " buffering=" + service.playerIsBuffering()
                + " item=" + (song == null ? null : song.getAudioName()) + " notification=" + title()
                + " broadcasts=" + broadcasts;
        broadcasts.clear();
        return line;
    }
}
