// Stand-in for the maker's oneringandroid library (not served): sends real HTTP requests on a background thread.
// Its one setting, the system property "onering.http.redirect" (e.g. http://127.0.0.1:8080), sends every request
// to that scheme, host and port instead of the one named in the URI, keeping path and query.
package com.velsavio.oneringandroid.network

import kotlinx.serialization.json.Json
import java.net.HttpURLConnection
import java.net.URI
import java.util.concurrent.Executors

class HttpHandler {
    enum class HttpRequestMethod { GET, POST, PUT, DELETE }

    fun makeRequest(request: HttpRequest, callback: (HttpResponse) -> Unit) {
        executor.execute { callback(send(request)) }
    }

    private fun send(request: HttpRequest): HttpResponse = try {
        val connection = target(request.uri).toURL().openConnection() as HttpURLConnection
        connection.connectTimeout = 10_000
        connection.readTimeout = 10_000
        connection.requestMethod = request.method.name
        request.headers.forEach { (key, value) -> connection.setRequestProperty(key, value) }
        request.body?.let { body ->
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        val code = connection.responseCode
        val stream = if (code < 400) connection.inputStream else connection.errorStream
        val content = stream?.bufferedReader()?.use { it.readText() }
        connection.disconnect()
        HttpResponse(code, content)
    } catch (exception: Exception) {
        HttpResponse(null, null)
    }

    private fun target(uri: URI): URI {
        val redirect = System.getProperty(REDIRECT_PROPERTY)?.takeIf { it.isNotEmpty() } ?: return uri
        return URI(redirect.trimEnd('/') + uri.rawPath + (uri.rawQuery?.let { "?$it" } ?: ""))
    }

    companion object {
        const val REDIRECT_PROPERTY = "onering.http.redirect"
        private val executor = Executors.newCachedThreadPool { Thread(it, "onering-http").apply { isDaemon = true } }
        val jsonFormat: Json = Json {
            ignoreUnknownKeys = true
            isLenient = true
        }
    }
}
