// Stand-in for ExoPlayer 2 (not served here): the members the app calls.
// It loads the media through its DataSource on a background thread and reports to its listeners on
// the thread that made it: BUFFERING after prepare, READY when data arrives, ENDED when the stream
// has ended and playWhenReady is set, onPlayerError when the stream can't be opened or read.
// It decodes nothing and makes no sound: that is the device's part.
package com.google.android.exoplayer2;

import android.os.Handler;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements ExoPlayer {
    private final Handler handler = new Handler();
    private final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<>();
    private boolean playWhenReady;
    private int playbackState = STATE_IDLE;
    private boolean streamEnded;
    private float volume = 1f;
    private Load load;

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void setAudioStreamType(int audioStreamType) {
        // Sound is the device's part.
    }

    public void setVolume(float volume) {
        // The volume is only stored here for getVolume, while ExoPlayer applies it to its audio
        // output.
        this.volume = volume;
    }

    public float getVolume() {
        return volume;
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public int getPlaybackState() {
        return playbackState;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        update(playWhenReady, streamEnded && playWhenReady ? STATE_ENDED : playbackState);
    }

    public void prepare(MediaSource mediaSource) {
        cancelLoad();
        streamEnded = false;
        load = new Load(mediaSource);
        new Thread(load, "SimpleExoPlayer-load").start();
        update(playWhenReady, STATE_BUFFERING);
    }

    /**
     * This stub can be prepared again after release, but ExoPlayer's player must not be used after
     * release.
     */
    public void release() {
        cancelLoad();
        listeners.clear();
        playbackState = STATE_IDLE;
        playWhenReady = false;
    }

    private void cancelLoad() {
        if (load != null) load.cancel();
        load = null;
    }

    private void update(boolean playWhenReady, int playbackState) {
        if (playWhenReady == this.playWhenReady && playbackState == this.playbackState) return;
        this.playWhenReady = playWhenReady;
        this.playbackState = playbackState;
        for (EventListener listener : listeners) listener.onPlayerStateChanged(playWhenReady, playbackState);
    }

    /** Reads the media to its end, handing what happens back to the player's thread. */
    private final class Load implements Runnable {
        private final MediaSource mediaSource;
        private volatile DataSource dataSource;
        private volatile boolean cancelled;

        Load(MediaSource mediaSource) {
            this.mediaSource = mediaSource;
        }

        void cancel() {
            cancelled = true;
            if (dataSource != null) dataSource.close();
        }

        @Override
        public void run() {
            try {
                dataSource = mediaSource.open();
                byte[] buffer = new byte[16 * 1024];
                boolean first = true;
                int read;
                while (!cancelled && (read = dataSource.read(buffer, 0, buffer.length)) != -1) {
                    if (first && read > 0) {
                        first = false;
                        // This stub reports READY on the first bytes read, while ExoPlayer waits
                        // until enough media is buffered to play.
                        post(() -> update(playWhenReady, STATE_READY));
                    }
                }
                dataSource.close();
                post(() -> {
                    streamEnded = true;
                    // ENDED here means the download finished, not, as in ExoPlayer, that playback
                    // reached the end of the media.
                    update(playWhenReady, playWhenReady ? STATE_ENDED : STATE_READY);
                });
            } catch (IOException e) {
                post(() -> {
                    update(playWhenReady, STATE_IDLE);
                    for (EventListener listener : listeners) listener.onPlayerError(new ExoPlaybackException(e));
                });
            }
        }

        /** Runs on the player's thread, unless this load was cancelled (by prepare or release) meanwhile. */
        private void post(Runnable runnable) {
            handler.post(() -> {
                if (load == Load.this && !cancelled) runnable.run();
            });
        }
    }
}
