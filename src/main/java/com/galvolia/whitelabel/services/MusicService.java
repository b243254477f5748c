/*
 * Plays a list of Podcast audio items as an Android service, driven by action intents sent to
 * onStartCommand or by callers that hold the binder. Each track change goes through playSong. It
 * builds a fresh ExoPlayer and prepares a network source, then shows a foreground notification and
 * registers media-button and remote-control handling. It also takes the Wi-Fi lock and audio
 * focus, then starts playback at the volume the focus state allows. Focus callbacks and ExoPlayer
 * events update the shared player, focus and index state, and report changes as local broadcasts.
 * A metadata loop starts MediaMetaFetcher for the current URL, takes titles from bus events and
 * reschedules itself every twenty seconds while playing.
 */
package com.galvolia.whitelabel.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.galvolia.whitelabel.GalvoLia;
import com.galvolia.whitelabel.R;
import com.galvolia.whitelabel.events.MetaFetcherEvent;
import com.galvolia.whitelabel.events.PingMetaFetcherEvent;
import com.galvolia.whitelabel.modules.GalvoLiaModule;
import com.galvolia.whitelabel.pojos.Podcast;
import com.galvolia.whitelabel.utils.AudioFocusHelper;
import com.galvolia.whitelabel.utils.LogUtils;
import com.galvolia.whitelabel.utils.MediaButtonHelper;
import com.galvolia.whitelabel.utils.MusicFocusable;
import com.galvolia.whitelabel.utils.MusicIntentReceiver;
import com.galvolia.whitelabel.utils.RemoteControlClientCompat;
import com.galvolia.whitelabel.utils.RemoteControlHelper;
import com.galvolia.whitelabel.utils.Utils;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveVideoTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.util.Util;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import dagger.ObjectGraph;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import okhttp3.OkHttpClient;

/**
 * Implements MusicFocusable so the AudioFocusHelper can report focus changes. It also implements
 * ExoPlayer.EventListener because createMediaPlayerIfNeeded registers this service on every player
 * it builds.
 */
public class MusicService extends Service implements MusicFocusable,
// ExoPlayer Listener
ExoPlayer.EventListener{
    /**
     * Intent actions dispatched by onStartCommand. An action not in this set is ignored.
     */
    public static final String ACTION_TOGGLE_PLAYBACK = "com.galvolia.demoapp.action.TOGGLE_PLAYBACK";
    public static final String ACTION_PLAY = "com.galvolia.demoapp.action.PLAY";
    public static final String ACTION_PAUSE = "com.galvolia.demoapp.action.PAUSE";
    public static final String ACTION_STOP = "com.galvolia.demoapp.action.STOP";
    public static final String ACTION_NEXT = "com.galvolia.demoapp.action.NEXT";
    public static final String ACTION_BACK = "com.galvolia.demoapp.action.BACK";
    /**
     * Replaces the song list from SONG_LIST_EXTRA_KEY without starting playback or moving the
     * current index.
     */
    public static final String ACTION_URL_LIST = "com.galvolia.demoapp.action.URLS";
    /**
     * Reads the index from SONG_INDEX_EXTRA_KEY, defaulting to 0 when the extra is absent.
     */
    public static final String ACTION_PLAY_AT_INDEX = "com.galvolia.demoapp.action.PLAY_INDEX";

    /**
     * Local broadcast actions that carry no extras, so a receiver reads the current state through
     * the bound service.
     */
    public static final String EVENT_PLAYER_STATE_CHANGED = "EVENT_PLAYER_STATE_CHANGED";
    public static final String EVENT_MEDIA_PLAYED_FAILED = "EVENT_MEDIA_PLAYED_FAILED";

    public static final String SONG_INDEX_EXTRA_KEY = "SONG_INDEX_EXTRA_KEY";
    public static final String SONG_LIST_EXTRA_KEY = "SONG_LIST_EXTRA_KEY";

    /**
     * One binder instance, returned for every bind, that hands out this service object.
     */
    private final IBinder musicBind = new MusicBinder();
    /**
     * Null until onCreate injects it from the object graph.
     */
    @Inject Bus mBus;
    private AudioManager mAudioManager;
    private RemoteControlClientCompat mRemoteControlClientCompat;

    //Media Player
    private SimpleExoPlayer mPlayer;

    /**
     * Acquired in playSong and when resuming. Released by relaxResources on pause, stop, error and
     * destroy.
     */
    private WifiManager.WifiLock mWifiLock;


    //AudioFocus
    private enum AudioFocus {
        NoFocusNoDuck,    // we don't have audio focus, and can't duck
        NoFocusCanDuck,   // we don't have focus, but can play at a low volume
        // ("ducking")
        Focused           // we have full audio focus
    }

    /**
     * Stays null below Froyo, where tryToGetAudioFocus and giveUpAudioFocus then do nothing.
     */
    private AudioFocusHelper mAudioFocusHelper = null;
    /**
     * Starts at NoFocusNoDuck, so configAndStartMediaPlayer will not play until a focus request
     * succeeds.
     */
    private AudioFocus mAudioFocus = AudioFocus.NoFocusNoDuck;
    // Set when a focus loss without ducking paused playback, so that regaining focus resumes it.
    private boolean mPausedByFocusLoss = false;

    /**
     * Volume used while ducking, a tenth of the full 1.0 volume.
     */
    private static final float DUCK_VOLUME = 0.1f;

    private ComponentName mMediaButtonReceiverComponent;

    // notification object
    private final int NOTIFICATION_ID = 1;
    private Notification mNotification = null;
    private NotificationManager mNotificationManager;
    /**
     * Title shown in the notification. playSong sets it from the song name, and onMetaFetcherEvent
     * later replaces it with fetched metadata.
     */
    private String mSongTitle = "";
    // current position
    private List<Podcast> mSongs = new ArrayList<Podcast>();
    /**
     * -1 means no song is selected, and getCurrentSong then returns null.
     */
    private int currentSongIndex = -1;
    /**
     * Decoded once in onCreate and sent as artwork with every remote-control metadata update.
     */
    private Bitmap mDummyAlbumArt;

    /**
     * The application graph extended with a GalvoLiaModule built for this service.
     */
    private ObjectGraph mObjectGraph;
    //handle media meta ping

    static final private int META_PING = 2;
    /**
     * Delay in milliseconds between one metadata result and the next fetch: 20000 ms is 20 s.
     */
    static final private long PING_INTERVAL = 20000; // 20s
    /**
     * Created lazily in onPingEvent. relaxResources clears it, which ends the ping loop until the
     * next ping event.
     */
    protected Handler mPingHandler;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtils.v("onStartCommand ");
        String action = intent.getAction();
        if (action != null) {
            if (action.equals(ACTION_TOGGLE_PLAYBACK)) processTogglePlaybackRequest();
            else if (action.equals(ACTION_PLAY)) processPlayRequest();
            else if (action.equals(ACTION_PAUSE)) processPauseRequest();
            else if (action.equals(ACTION_NEXT)) processNextRequest();
            else if (action.equals(ACTION_BACK)) processBackRequest();
            else if (action.equals(ACTION_STOP)) processStopRequest();
            else if (action.equals(ACTION_URL_LIST)) processSetSongListRequest(intent);
            else if (action.equals(ACTION_PLAY_AT_INDEX)) processPlayAtIndex(intent);
        }
        // The system will not recreate this service after killing it unless start intents are
        // still pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The graph must be built and injected before registering, because mBus is null until
        // inject runs.
        mObjectGraph = GalvoLia.instance(getApplicationContext()).getGalvoliaGraph().plus(new GalvoLiaModule(this));
        mObjectGraph.inject(this);
        mBus.register(this);

        // A full Wi-Fi lock keeps the radio active so streaming continues with the screen off.
        mWifiLock = ((WifiManager) getSystemService(WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");

        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Audio focus arrived with Froyo. On older platforms the service behaves as if it always
        // held full focus.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            mAudioFocusHelper = new AudioFocusHelper(getApplicationContext(), this);
        } else {
            mAudioFocus = AudioFocus.Focused; // no focus feature, so we always "have" audio focus
        }

        mDummyAlbumArt = BitmapFactory.decodeResource(getResources(), R.drawable.dummy_album_art);

        // Names MusicIntentReceiver both for media-button registration and for the remote-control
        // pending intent.
        mMediaButtonReceiverComponent = new ComponentName(this, MusicIntentReceiver.class);
    }


    @Override
    public void onDestroy() {
        // Unregisters first so no bus event reaches the service while its player is being
        // released.
        mBus.unregister(this);
        relaxResources(true);
        giveUpAudioFocus();
        //Broadcast state event
        broadcastPlayerStateEvent();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return musicBind;
    }

    public class MusicBinder extends Binder {
        public MusicService getService() {
            return MusicService.this;
        }
    }

    @Override
    public void onGainedAudioFocus() {
        // Because && binds tighter than ||, the player restarts when it is playing (to lift ducked
        // volume back to 1.0) or when a non-ducking loss paused it and the player still exists.
        // Example: a call takes focus, playback pauses and the flag is set; when focus returns,
        // the volume goes to 1.0 and playback resumes.
        mAudioFocus = AudioFocus.Focused;

        // restart media player with new focus settings, also when the loss had paused it
        if (playerIsPlaying() || mPausedByFocusLoss && mPlayer != null)
            configAndStartMediaPlayer();
        // Cleared whether or not playback resumed, so a later gain cannot act on a stale loss.
        mPausedByFocusLoss = false;
        //Broadcast state event
        broadcastPlayerStateEvent();
    }

    @Override
    public void onLostAudioFocus(boolean canDuck) {
        // Acts only when playing. If ducking is allowed, configAndStartMediaPlayer lowers the
        // volume to DUCK_VOLUME and keeps playing. Otherwise it pauses and the flag records that
        // focus loss caused the pause.
        mAudioFocus = canDuck ? AudioFocus.NoFocusCanDuck : AudioFocus.NoFocusNoDuck;
        LogUtils.v("Lost Audio Focus " + mAudioFocus);
        // start/restart/pause media player with new focus settings
        if (mPlayer != null && playerIsPlaying()) {
            mPausedByFocusLoss = !canDuck;
            configAndStartMediaPlayer();
        }
        //Broadcast state event
        broadcastPlayerStateEvent();
    }


    /**
     * Reports playWhenReady, so this is true while buffering and false for a prepared but paused
     * player.
     */
    public boolean playerIsPlaying() {
        return mPlayer != null && mPlayer.getPlayWhenReady();
    }

    public boolean playerIsBuffering() {
        return mPlayer != null && mPlayer.getPlaybackState() == ExoPlayer.STATE_BUFFERING;
    }

    public Podcast getCurrentSong() {
        // Bounds-checked, so an index of -1 or one past the end of a replaced, shorter list yields
        // null.
        return currentSongIndex >= 0 && currentSongIndex <= (mSongs.size() - 1) ? mSongs.get(currentSongIndex) : null;
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {
        LogUtils.v("Timeline changed detected");
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        LogUtils.v("ExoPlayer onTracksChanged");
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        LogUtils.v("ExoPlayer onLoadingChanged");
        broadcastPlayerStateEvent();
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        LogUtils.v("ExoPlayer onPlayerStateChanged " + playbackState);
        // Once the source is ready, the "(Loading)" title is replaced through updateNotification.
        if (playbackState == ExoPlayer.STATE_READY) {
            broadcastPlayerStateEvent();
            updateNotification(mSongTitle);
        } else if (playbackState == ExoPlayer.STATE_ENDED && currentSongIndex < mSongs.size() - 1) {
            currentSongIndex++;
            playSong();
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        LogUtils.e("EXPlayer Error:= " + error.getMessage());
        // Releases the player and focus but keeps currentSongIndex. A later play request then
        // finds the player idle and calls playSong on the same index.
        relaxResources(true);
        giveUpAudioFocus();
        broadcastMediaFailed();
    }

    @Override
    public void onPositionDiscontinuity() {
        LogUtils.e("EXPlayer onPositionDiscontinuity");
    }


    /**
     * Does nothing unless currentSongIndex points into mSongs.
     */
    private void playSong() {
        if (currentSongIndex != -1 && currentSongIndex < mSongs.size()) {
            try {
                // stop any playing media
                relaxResources(false);
                // The call above removed foreground state, the ping loop and the Wi-Fi lock but
                // kept the player. This one releases that player and builds a new one, so each
                // track gets a fresh ExoPlayer.
                createMediaPlayerIfNeeded();
                Podcast song = mSongs.get(currentSongIndex);
                // prepare starts loading, but sound begins only once configAndStartMediaPlayer
                // sets playWhenReady.
                loadDataSourceToPlayer(song.getAudioUrl());
                //Set default audio title
                mSongTitle = song.getAudioName();
                //Broadcast state event
                broadcastPlayerStateEvent();
                //Set it to loading state
                setUpAsForeground(mSongTitle + " (Loading)");

                // Register for media button events and publish the song information to the remote control client
                MediaButtonHelper.registerMediaButtonEventReceiverCompat(mAudioManager,
                        mMediaButtonReceiverComponent);

                // Built once and reused for later tracks. Its pending intent delivers
                // ACTION_MEDIA_BUTTON to MusicIntentReceiver.
                if (mRemoteControlClientCompat == null) {
                    Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                    intent.setComponent(mMediaButtonReceiverComponent);
                    mRemoteControlClientCompat = new RemoteControlClientCompat(
                            PendingIntent.getBroadcast(this /*context*/,
                                    0 /*requestCode, ignored*/, intent /*intent*/, 0 /*flags*/));
                    RemoteControlHelper.registerRemoteControlClient(mAudioManager,
                            mRemoteControlClientCompat);
                }
                // Reported as playing although the source is still loading.
                mRemoteControlClientCompat.setPlaybackState(
                        RemoteControlClient.PLAYSTATE_PLAYING);
                // Advertises play, pause, next and stop buttons to the remote control.
                mRemoteControlClientCompat.setTransportControlFlags(
                        RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
                                RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
                                RemoteControlClient.FLAG_KEY_MEDIA_NEXT |
                                RemoteControlClient.FLAG_KEY_MEDIA_STOP);
                // Update the remote controls
                mRemoteControlClientCompat.editMetadata(true)
                        .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, song.getAudioName())
                        .putBitmap(
                                RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK,
                                mDummyAlbumArt)
                        .apply();

                // Keep Wi-Fi on while playing.
                mWifiLock.acquire();
                // If focus is refused, mAudioFocus stays NoFocusNoDuck and the next call returns
                // without starting playback, leaving the player prepared.
                tryToGetAudioFocus();
                // Playback begins as soon as the source has buffered, at the volume the focus allows.
                configAndStartMediaPlayer();
                //fetch player meta -> content title from icy meta
                startMetaFetcher();

            } catch (Exception ex) {
                // Any failure in the steps above is only logged, and whatever was set up before it
                // stays in place.
                LogUtils.e("Music Player Error setting data source");
            }
        }
    }

    /**
     * Passes the current audio URL to MediaMetaFetcher under "URL_KEY". With no current song
     * nothing starts, so the ping loop stops.
     */
    private void startMetaFetcher() {
        Podcast currentSong = getCurrentSong();
        if (currentSong != null) {
            Intent intent = new Intent(MusicService.this, MediaMetaFetcher.class);
            intent.putExtra("URL_KEY", currentSong.getAudioUrl());
            startService(intent);
        }
    }

    /**
     * Builds a new OkHttpClient for each load, with a user agent derived from the app name. No
     * event handler or listener goes to the media source, so load failures reach this service
     * through onPlayerError.
     */
    private void loadDataSourceToPlayer(String audioUrl) {
        // Produces DataSource instances through which media data is loaded.
        DataSource.Factory dataSourceFactory = new OkHttpDataSourceFactory(new OkHttpClient(), Util.getUserAgent(this, Utils.getAppName(this)), null);
        // This is the MediaSource representing the media to be played.
        MediaSource mediaSource = new ExtractorMediaSource(Uri.parse(audioUrl), dataSourceFactory, new DefaultExtractorsFactory(), null, null);

        // Requires mPlayer, so createMediaPlayerIfNeeded must run first.
        mPlayer.prepare(mediaSource);
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers in this process get it.
     */
    private void broadcastPlayerStateEvent() {
        Intent intent = new Intent(EVENT_PLAYER_STATE_CHANGED);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastMediaFailed() {
        Intent intent = new Intent(EVENT_MEDIA_PLAYED_FAILED);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Posts with the foreground notification's id, replacing its content without changing the
     * service's foreground state.
     */
    private void updateNotification(String text) {
        PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0,
                getOpenIntent(), PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(text)
                .setTicker(text)
                .setContentText(getString(R.string.message_touch_to_stop));
        builder.setContentIntent(pi);
        mNotification = builder.build();
        mNotificationManager.notify(NOTIFICATION_ID, mNotification);
    }

    private Intent getOpenIntent() {
        // Starts the main activity as a fresh task with the action "ACTION_STOP_MEDIA"; what that
        // action does is up to the activity.
        Intent i = new Intent(this, GalvoLia.instance(this).getMainActivityClass());
        i.setAction("ACTION_STOP_MEDIA");
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return i;
    }

    /**
     * Make this service run in the foreground, supplying the ongoing
     * notification to be shown to the user while in this state.
     */
    private void setUpAsForeground(String text) {
        // Builds the same notification as updateNotification, but hands it to startForeground,
        // which also raises the service to foreground priority.
        PendingIntent pi = PendingIntent.getActivity(this, 0,
                getOpenIntent(), PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(text)
                .setTicker(text)
                .setContentText(getString(R.string.message_touch_to_stop));
        builder.setContentIntent(pi);
        mNotification = builder.build();
        startForeground(NOTIFICATION_ID, mNotification);
    }

    /**
     * Three outcomes. Without focus and unable to duck, it only pauses a playing player. When
     * ducking, it sets volume 0.1 and plays. With full focus, it sets volume 1.0 and plays. The
     * last two paths need mPlayer to be non-null.
     */
    private void configAndStartMediaPlayer() {
        if (mAudioFocus == AudioFocus.NoFocusNoDuck) {
            // If we don't have audio focus and can't duck,
            // we have to pause if the player is playing.
            LogUtils.v("configAndStartMediaPlayer " + playerIsPlaying());
            if (playerIsPlaying()) mPlayer.setPlayWhenReady(false);
            return;
        }

        if (mAudioFocus == AudioFocus.NoFocusCanDuck) {
            mPlayer.setVolume(DUCK_VOLUME);  // we'll be relatively quiet
        } else {
            mPlayer.setVolume(1.0f); // we can be loud
        }

        if (!playerIsPlaying())
            mPlayer.setPlayWhenReady(true);
    }

    /**
     * Releases resources used... leaving the
     * mediaplayer or not
     *
     * @param releaseMediaPlayer whether the player is released too
     */
    private void relaxResources(boolean releaseMediaPlayer) {
        // Removing the pending message and dropping the handler breaks the fetch, result, ping
        // cycle.
        if (mPingHandler != null) {
            mPingHandler.removeMessages(META_PING);
            mPingHandler = null;
        }
        // The true argument also removes the notification.
        stopForeground(true);
        // stop the player (custom call)
        if (releaseMediaPlayer && mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        // we can also release the Wifi Lock, if we're holding it
        if (mWifiLock.isHeld()) mWifiLock.release();
    }

    /**
     * Asks only when not already focused. On a refusal the state is left unchanged.
     */
    private void tryToGetAudioFocus() {
        if (mAudioFocus != AudioFocus.Focused && mAudioFocusHelper != null
                && mAudioFocusHelper.requestFocus())
            mAudioFocus = AudioFocus.Focused;
    }

    /**
     * If abandoning fails, the state stays Focused.
     */
    private void giveUpAudioFocus() {
        if (mAudioFocus == AudioFocus.Focused && mAudioFocusHelper != null
                && mAudioFocusHelper.abandonFocus())
            mAudioFocus = AudioFocus.NoFocusNoDuck;
    }

    /**
     * Releases any existing player and creates a new one.
     */
    private void createMediaPlayerIfNeeded() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        // 1. Create a default TrackSelector
        BandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        TrackSelection.Factory videoTrackSelectionFactory =
                new AdaptiveVideoTrackSelection.Factory(bandwidthMeter);
        TrackSelector trackSelector =
                new DefaultTrackSelector(videoTrackSelectionFactory);
        // 2. Create the player
        mPlayer = ExoPlayerFactory.newSimpleInstance(this, trackSelector, new DefaultLoadControl());
        // Playing on STREAM_MUSIC makes the volume keys and focus handling apply to the music
        // stream.
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Routes the player's state, loading and error callbacks to this service.
        mPlayer.addListener(this);
    }

    /**
     * True when no player exists or the existing one has not been prepared.
     */
    private boolean playerIsIDLE() {
        return mPlayer == null || mPlayer.getPlaybackState() == ExoPlayer.STATE_IDLE;
    }

    private void processTogglePlaybackRequest() {
        if (playerIsPlaying()) {
            processPauseRequest();
        } else {
            processPlayRequest();
        }
    }

    private void processPlayAtIndex(Intent intent) {
        int index = intent.getIntExtra(SONG_INDEX_EXTRA_KEY, 0);
        LogUtils.v("Playing at index " + index);
        // Out-of-range indexes are ignored, and the current song keeps playing.
        if (index >= 0 && index <= mSongs.size() - 1) {
            currentSongIndex = index;
            playSong();
        }
    }

    /**
     * get song lists
     *
     * @param intent intent carrying the song list
     */
    @SuppressWarnings("unchecked")
    private void processSetSongListRequest(Intent intent) {
        // Expects extras holding a serializable List of Podcast. The list is replaced in place,
        // and currentSongIndex is left as it was.
        List<Podcast> songs = (List<Podcast>) intent.getExtras().getSerializable(SONG_LIST_EXTRA_KEY);
        mSongs.clear();
        mSongs.addAll(songs);
    }

    private void processPlayRequest() {
        // Focus is requested first so configAndStartMediaPlayer can actually start below.
        tryToGetAudioFocus();

        // With no prepared player, playback starts from the current index, or from 0 if none is
        // selected. An empty list does nothing.
        if (playerIsIDLE()) {
            if (mSongs.size() != 0) {
                if (currentSongIndex == -1) currentSongIndex = 0;
                playSong();
            }
        } else {
            // A prepared but paused player is resumed in place. The foreground notification, the
            // Wi-Fi lock and the title refresh are restored because pause removed them.
            if (!playerIsPlaying()) {
                setUpAsForeground(mSongTitle + " (playing)");
                configAndStartMediaPlayer();
                if (!mWifiLock.isHeld()) mWifiLock.acquire();
                startMetaFetcher();
                //Broadcast state event
                broadcastPlayerStateEvent();
            }
        }
        // The remote control shows playing whenever a client exists, even if nothing started.
        if (mRemoteControlClientCompat != null)
            mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
    }

    private void processPauseRequest() {
        // A user pause clears the flag so a later focus gain does not resume playback.
        mPausedByFocusLoss = false;
        if (playerIsPlaying()) {
            mPlayer.setPlayWhenReady(false);
            // Keeps the prepared player at its position but drops foreground state, the Wi-Fi lock
            // and the ping loop.
            relaxResources(false);  // while paused, we always retain the MediaPlayer
            //Broadcast state event
            broadcastPlayerStateEvent();
        }
        if (mRemoteControlClientCompat != null)
            mRemoteControlClientCompat.setPlaybackState(
                    RemoteControlClient.PLAYSTATE_PAUSED);

    }

    private void processStopRequest() {
        //Broadcast state event
        broadcastPlayerStateEvent();
        relaxResources(true);
        giveUpAudioFocus();
        if (mRemoteControlClientCompat != null)
            mRemoteControlClientCompat.setPlaybackState(
                    RemoteControlClient.PLAYSTATE_STOPPED);
        // stopSelf leads to onDestroy, which repeats the release and broadcast on the already
        // released state.
        stopSelf();
    }

    private void processBackRequest() {
        if (currentSongIndex >= 0 && currentSongIndex <= (mSongs.size() - 1)) {
            // Back wraps around. With three songs, index 0 goes to 2, and index 2 goes to 1.
            currentSongIndex = (currentSongIndex == 0 ? (mSongs.size() - 1) : (currentSongIndex - 1));
            playSong();
        }
    }

    private void processNextRequest() {
        if (currentSongIndex >= 0 && currentSongIndex <= (mSongs.size() - 1)) {
            // Next wraps around. With three songs, index 2 goes to 0.
            currentSongIndex = currentSongIndex == (mSongs.size() - 1) ? 0 : (currentSongIndex + 1);
            playSong();
        }
    }

    @Subscribe
    public void onMetaFetcherEvent(MetaFetcherEvent event) {
        Podcast currentSong = getCurrentSong();
        if (currentSong != null) {
            mSongTitle = event.getMeta();
            currentSong.setAudioName(mSongTitle);
            updateNotification(mSongTitle);
            broadcastPlayerStateEvent();
        }
        //Start ping
        LogUtils.v("Ping Received");
        if (playerIsPlaying())
            mBus.post(new PingMetaFetcherEvent());
    }


    @Subscribe
    public void onPingEvent(PingMetaFetcherEvent event) {
        // The no-argument Handler binds to the calling thread's Looper, so this must run on a
        // thread that has one.
        if (mPingHandler == null) {
            mPingHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    LogUtils.v("Ping Meta");
                    startMetaFetcher();
                }
            };
        }
        // Only one ping is pending at a time, so repeated ping events within the interval are
        // ignored.
        if (!mPingHandler.hasMessages(META_PING)) {
            Message msg = Message.obtain(mPingHandler, META_PING);
            // After 20 s the handler calls startMetaFetcher. Its result arrives in
            // onMetaFetcherEvent, which posts the next ping.
            mPingHandler.sendMessageDelayed(msg, PING_INTERVAL);
        }
    }
}
