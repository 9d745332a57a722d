// Stand-in for the hooks of the app-side SDK that swazzled classes call (not served here): the methods the
// directives of config/swazzle/SwazzleDirectivesConfig.kt name, so the Javassist swazzler can compile its bodies.
package io.embrace.android.embracesdk;

import android.graphics.Bitmap;
import android.webkit.WebView;

public final class WebViewClientSwazzledHooks {
    /**
     * This is empty here, while the SDK's hook records the page load.
     */
    public static void _preOnPageStarted(WebView view, String url, Bitmap favicon) {
    }
}
