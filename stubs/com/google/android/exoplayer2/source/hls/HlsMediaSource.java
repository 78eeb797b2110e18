/*
 * Stand-in for ExoPlayer 2.7's API, which no registry here serves: only what MediaPlayerService
 * calls, written from its calls. It plays no sound (see SimpleExoPlayer).
 */
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

/** An HLS playlist. */
public final class HlsMediaSource extends MediaSource {

    public HlsMediaSource(Uri uri, DefaultDataSourceFactory dataSourceFactory, int minLoadableRetryCount,
            Handler eventHandler, Object eventListener) {
        // Retry count, handler and listener ignored; no playlist is read.
        super(uri, dataSourceFactory);
    }
}
