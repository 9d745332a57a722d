// Stand-in for the hooks of the app-side SDK that swazzled classes call (not served here): the methods the
// directives of config/swazzle/SwazzleDirectivesConfig.kt and the ASM visitors call, so the Javassist swazzler can
// compile its bodies and rewritten classes run against it.
package io.embrace.android.embracesdk;

import android.view.View;

public final class ViewSwazzledHooks {
    public static final class OnClickListener {
        /**
         * This is empty here, while the SDK's hook records the view click.
         */
        public static void _preOnClick(View.OnClickListener listener, View view) {
        }
    }

    public static final class OnLongClickListener {
        public static void _preOnLongClick(View.OnLongClickListener listener, View view) {
        }
    }
}
