// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, not served by any registry here).
package com.google.android.exoplayer2.source;

import android.net.Uri;

public interface MediaSource {
    /** Stand-in only: the uri the source reads, which the stand-in player keeps. */
    Uri getUri();
}
