package com.zalvovan.plugin;

import android.net.Uri;

/**
 * A plug-in that handles links on the game's own scheme.
 */
public interface IDeepLink {
    void onDeepLink(Uri uri);
}
