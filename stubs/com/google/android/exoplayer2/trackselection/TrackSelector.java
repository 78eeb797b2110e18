/*
 * Stand-in for ExoPlayer 2.7's API, which no registry here serves: only what MediaPlayerService
 * calls, written from its calls. It plays no sound (see SimpleExoPlayer).
 */
package com.google.android.exoplayer2.trackselection;

/**
 * Declares no selection methods.
 */
public abstract class TrackSelector {
}
