/*
 * Defines Embrace's hook directives as plain nested maps and wraps them in SwazzleDirective for
 * the public swazzleDirectives set. Each map names its target type under "interface" or "class"
 * and has a "methods" list. Each method entry gives the method name, a JVM descriptor "signature"
 * and a Java source "body". The body calls an Embrace hook first, then delegates through
 * "$.METHOD(...)" with the same arguments. The OkHttp builder entry also has an "init" map whose
 * "post-body" snippet passes the new builder to a constructor hook.
 */
package io.embrace.android.gradle.swazzler.config.swazzle

/*
Handwritten configuration representing the directives used by swazzler to perform injects on the given system library.
 */
private val clickListenerDirective: Map<String, Any> = mapOf(
    "interface" to "android.view.View\$OnClickListener",
    "methods" to
        listOf(
            mapOf(
                "name" to "onClick",
                "signature" to "(Landroid/view/View;)V",
                "body" to "public void onClick(android.view.View view) {" +
                    "io.embrace.android.embracesdk.ViewSwazzledHooks.OnClickListener._preOnClick(this, view);" +
                    "\$.METHOD(view);" +
                    "}"
            )
        )
)
/**
 * The descriptor ends in Z, a JVM boolean. So this body returns the delegated "$.METHOD(view)"
 * result after the hook has seen the listener and the view, unlike the void onClick body.
 */
private val longClickListenerDirective: Map<String, Any> = mapOf(
        "interface" to "android.view.View\$OnLongClickListener",
        "methods" to
                listOf(
                        mapOf(
                                "name" to "onLongClick",
                                "signature" to "(Landroid/view/View;)Z",
                                "body" to "public boolean onLongClick(android.view.View view) {" +
                                        "io.embrace.android.embracesdk.ViewSwazzledHooks.OnLongClickListener._preOnLongClick(this, view);" +
                                        "return \$.METHOD(view);" +
                                        "}"
                        )
                )
)
/**
 * This entry is keyed by "class" rather than "interface". The hook receives view, url and favicon
 * before the call is delegated.
 */
private val webViewClientDirective: Map<String, Any> = mapOf(
        "class" to "android.webkit.WebViewClient",
        "methods" to
                listOf(
                        mapOf(
                                "name" to "onPageStarted",
                                "signature" to "(Landroid/webkit/WebView;Ljava/lang/String;Landroid/graphics/Bitmap;)V",
                                "body" to "public void onPageStarted(android.webkit.WebView view, java.lang.String url, android.graphics.Bitmap favicon) {" +
                                        "io.embrace.android.embracesdk.WebViewClientSwazzledHooks._preOnPageStarted(view, url, favicon);" +
                                        "return $.METHOD(view, url, favicon);" +
                                        "}"
                        )
                )
)
/**
 * This is the only entry here with an "init" block. Its post-body hook gets the builder ("this")
 * after construction, and build() calls _preBuild(this) before returning the delegated
 * OkHttpClient.
 */
private val okHttpClientBuilderDirective: Map<String, Any> = mapOf(
        "class" to "okhttp3.OkHttpClient\$Builder",
        "init" to
                mapOf(
                    "post-body" to
                        "{io.embrace.android.embracesdk.okhttp3.swazzle.callback.okhttp3.OkHttpClient.Builder._constructorOnPostBody(this);}"
                ),
        "methods" to
                listOf(
                        mapOf(
                                "name" to "build",
                                "signature" to "()Lokhttp3/OkHttpClient;",
                                "body" to "public okhttp3.OkHttpClient build() {"
                                        + "io.embrace.android.embracesdk.okhttp3.swazzle.callback.okhttp3.OkHttpClient.Builder" +
                                        "._preBuild(this);"
                                        + "return \$.METHOD();"
                                        + "}"
                        )
                )
)

private val firebaseMessagingDirective: Map<String, Any> = mapOf(
    "class" to
        "com.google.firebase.messaging.FirebaseMessagingService",
    "methods" to listOf(
        mapOf(
            "name" to "onMessageReceived",
            "signature" to "(Lcom/google/firebase/messaging/RemoteMessage;)V",
            "body" to
                "public void onMessageReceived(com.google.firebase.messaging.RemoteMessage remoteMessage) {" +
                    "io.embrace.android.embracesdk.fcm.swazzle.callback.com.android.fcm.FirebaseSwazzledHooks._onMessageReceived(remoteMessage);" +
                    "return \$.METHOD(remoteMessage);" +
                    "}"
        )
    )
)

/**
 * These are the directives handed out for injection, four entries in all. SwazzleDirective is a
 * data class, so two entries with equal maps would collapse into one element of this set.
 */
val swazzleDirectives = setOf(
        SwazzleDirective(clickListenerDirective),
        SwazzleDirective(longClickListenerDirective),
        SwazzleDirective(webViewClientDirective),
        SwazzleDirective(okHttpClientBuilderDirective),
)
