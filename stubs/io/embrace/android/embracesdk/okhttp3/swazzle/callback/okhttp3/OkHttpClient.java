// Stand-in for the hooks of the app-side SDK that swazzled classes call (not served here): the methods the
// directives of config/swazzle/SwazzleDirectivesConfig.kt name, so the Javassist swazzler can compile its bodies.
package io.embrace.android.embracesdk.okhttp3.swazzle.callback.okhttp3;

public final class OkHttpClient {
    public static final class Builder {
        public static void _constructorOnPostBody(okhttp3.OkHttpClient.Builder builder) {
        }

        /**
         * This is empty here, while the SDK's hook adds its interceptors to the builder.
         */
        public static void _preBuild(okhttp3.OkHttpClient.Builder builder) {
        }
    }
}
