// Stand-in for the maker's oneringandroid library (not served): an HTTP request and its builder.
package com.velsavio.oneringandroid.network

import java.net.URI

class HttpRequest(
    val uri: URI,
    val method: HttpHandler.HttpRequestMethod,
    val body: String?,
    val headers: Map<String, String>
) {
    class Builder {
        private var uri: URI? = null
        private var method = HttpHandler.HttpRequestMethod.GET
        private var body: String? = null
        private val headers = LinkedHashMap<String, String>()

        fun setUri(uri: URI) = apply { this.uri = uri }
        fun setRequestMethod(method: HttpHandler.HttpRequestMethod) = apply { this.method = method }
        fun setBody(body: String) = apply { this.body = body }
        fun addJsonContentTypeHeader() = apply { headers["Content-Type"] = "application/json; charset=utf-8" }
        fun build() = HttpRequest(requireNotNull(uri) { "uri is not set" }, method, body, headers)
    }
}
