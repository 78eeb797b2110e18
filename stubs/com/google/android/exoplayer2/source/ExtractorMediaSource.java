/*
 * Stand-in for ExoPlayer 2.7's API, which no registry here serves: only what MediaPlayerService
 * calls, written from its calls. It plays no sound (see SimpleExoPlayer).
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

/** A single media file. */
public final class ExtractorMediaSource extends MediaSource {

    public ExtractorMediaSource(Uri uri, DefaultDataSourceFactory dataSourceFactory,
            DefaultExtractorsFactory extractorsFactory, Handler eventHandler, Object eventListener) {
        // Extractors factory, handler and listener ignored; no file is parsed.
        super(uri, dataSourceFactory);
    }
}
