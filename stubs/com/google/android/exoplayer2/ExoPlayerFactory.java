/*
 * Stand-in for ExoPlayer 2.7's API, which no registry here serves: only what MediaPlayerService
 * calls, written from its calls. It plays no sound (see SimpleExoPlayer).
 */
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.TrackSelector;

public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    public static SimpleExoPlayer newSimpleInstance(Context context, TrackSelector trackSelector, LoadControl loadControl) {
        // Arguments ignored; ExoPlayer builds its player from them.
        return new SimpleExoPlayer();
    }
}
