package io.qualetec.android

import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/** Sends a request with a JSON [body] (none for GET) and a Bearer [token] when given; a non-2xx reply throws with the reply body as message. */
internal fun httpJson(url: String, token: String?, body: JSONObject? = null): JSONObject {
    val conn = URL(url).openConnection() as HttpURLConnection
    conn.connectTimeout = 10_000; conn.readTimeout = 10_000
    if (token != null) conn.setRequestProperty("Authorization", "Bearer $token")
    if (body != null) {
        conn.requestMethod = "POST"
        conn.setRequestProperty("Content-Type", "application/json")
        conn.doOutput = true
        conn.outputStream.bufferedWriter().use { it.write(body.toString()) }
    }
    val code = conn.responseCode
    val text = (if (code in 200..299) conn.inputStream else conn.errorStream)?.bufferedReader()?.use { it.readText() } ?: ""
    if (code !in 200..299) throw java.io.IOException(text.ifEmpty { "HTTP $code" })
    return JSONObject(text.ifEmpty { "{}" })
}
