/*
 * Opens HttpURLConnection requests against BASE with fixed timeouts and headers. The GET and POST
 * helpers parse the response body as a JSONObject and return null on any failure.
 */
package com.app.dxf.remote

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** 极简 HTTPS JSON 客户端（getJson/postJson），无第三方依赖。仅允 https。 */
object PocketBaseClient {
    const val BASE = "https://backend.example"

    private fun open(method: String, path: String): HttpURLConnection {
        val url = URL(BASE + path)
        // Throws IllegalStateException, which getJson and postJson turn into null.
        if (url.protocol != "https") error("只允许 https")
        return (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // Times are in milliseconds: 5 s to connect and 8 s per read.
            connectTimeout = 5000
            readTimeout = 8000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "ddfj-android")
        }
    }

    /** GET 取 JSON。失败返回 null。 */
    fun getJson(path: String): JSONObject? = runCatching {
        val connection = open("GET", path)
        // inputStream throws on HTTP error statuses, so error replies end up as null, just like
        // invalid JSON.
        val text = connection.inputStream.bufferedReader().use { it.readText() }
        JSONObject(text)
    }.getOrNull()

    /** POST JSON → JSON。失败返回 null。 */
    fun postJson(path: String, body: JSONObject): JSONObject? = runCatching {
        val connection = open("POST", path)
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        // Encodes the body as UTF-8 to match the Content-Type charset. use closes the stream
        // before the response is read.
        connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        connection.inputStream.bufferedReader().use { JSONObject(it.readText()) }
    }.getOrNull()
}
