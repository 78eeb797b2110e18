/*
 * Stand-in for ExoPlayer 2.7's API, which no registry here serves: only what MediaPlayerService
 * calls, written from its calls. It plays no sound: prepare opens the source's Uri with an HTTP GET
 * off the main thread and reports the outcome on the main looper, and READY with playWhenReady
 * counts as playing.
 */
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements ExoPlayer {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    // Each prepare, stop and release counts up, so that the outcome of an older prepare is dropped.
    private int preparation;
    private float volume = 1f;
    private int repeatMode;

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(Player.EventListener listener) {
        listeners.remove(listener);
    }

    /**
     * Only opens the Uri with one HTTP GET on a new thread and closes it, where ExoPlayer loads
     * and decodes the media. Success gives READY, failure gives onPlayerError then IDLE, and ENDED
     * never comes.
     */
    public void prepare(final MediaSource source) {
        final int current = ++preparation;
        setPlaybackState(STATE_BUFFERING);
        new Thread(new Runnable() {
            @Override
            public void run() {
                IOException failure = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(source.uri.toString()).openConnection();
                    connection.setRequestProperty("User-Agent", source.dataSourceFactory.userAgent);
                    try {
                        connection.getInputStream().close();
                    } finally {
                        connection.disconnect();
                    }
                } catch (IOException e) {
                    failure = e;
                }
                final IOException error = failure;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (current != preparation) {
                            return;
                        }
                        if (error != null) {
                            for (Player.EventListener listener : listeners) {
                                listener.onPlayerError(new ExoPlaybackException(error));
                            }
                            setPlaybackState(STATE_IDLE);
                        } else {
                            setPlaybackState(STATE_READY);
                        }
                    }
                });
            }
        }).start();
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            this.playWhenReady = playWhenReady;
            setPlaybackState(playbackState);
        }
    }

    public void stop() {
        preparation++;
        setPlaybackState(STATE_IDLE);
    }

    public void release() {
        preparation++;
        listeners.clear();
    }

    public void setVolume(float volume) {
        // Only stored; no sound plays, so nothing audible changes.
        this.volume = volume;
    }

    public float getVolume() {
        return volume;
    }

    public void setRepeatMode(int repeatMode) {
        // Stored without calling onRepeatModeChanged, which ExoPlayer calls.
        this.repeatMode = repeatMode;
    }

    public int getRepeatMode() {
        return repeatMode;
    }

    private void setPlaybackState(int playbackState) {
        this.playbackState = playbackState;
        for (Player.EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }
}
