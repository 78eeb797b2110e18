/*
 * String constants for playback states that MediaPlayerService stores, compares and posts on
 * EventBus; "OfflinePlay" is used there but not listed here.
 */
package com.welrelin.malabar;

public class PlaybackStatus {

    public static final String PLAYING = "PlaybackStatus_PLAYING";
    public static final String PAUSED = "PlaybackStatus_PAUSED";
    public static final String LOADING = "PlaybackStatus_LOADING";
    public static final String ERROR = "PlaybackStatus_ERROR";
    public static final String STOPPED = "PlaybackStatus_STOPPED";
    public static final String IDLE = "PlaybackStatus_IDLE";


}
