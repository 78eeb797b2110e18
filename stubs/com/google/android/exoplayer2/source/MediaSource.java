/*
 * Stand-in for ExoPlayer 2.7's API, which no registry here serves: only what MediaPlayerService
 * calls, written from its calls. It plays no sound (see SimpleExoPlayer).
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

/** The Uri that the player opens, and the factory that says how. */
public abstract class MediaSource {

    /**
     * ExoPlayer's MediaSource is an interface without these fields.
     */
    public final Uri uri;
    public final DefaultDataSourceFactory dataSourceFactory;

    protected MediaSource(Uri uri, DefaultDataSourceFactory dataSourceFactory) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }
}
