/*
 * Calls the portal's JSON auth endpoints: login, token refresh, web ticket issue and logout. Each
 * public suspend method runs on the IO dispatcher and goes through request, which posts the JSON
 * body over HTTPS and throws ApiException unless the status is 2xx and the body's success flag is
 * true. login and refresh turn the reply into an AuthSession through parseSession, and
 * newWebTicket reads the ticket straight from the data object.
 */
package com.ralnefen.student.network

import android.os.Build
import com.ralnefen.student.AppConfig
import javax.net.ssl.HttpsURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ApiClient {
    /**
     * A null Android release string is sent as an empty string.
     */
    suspend fun login(identifier: String, password: String, deviceId: String, deviceName: String): AuthSession =
        withContext(Dispatchers.IO) {
            parseSession(
                request(
                    "auth/login.php",
                    "POST",
                    JSONObject()
                        .put("identifier", identifier)
                        .put("password", password)
                        .put("device_id", deviceId)
                        .put("device_name", deviceName)
                        .put("app_version", "1.0.0")
                        .put("android_version", Build.VERSION.RELEASE.orEmpty()),
                    null
                )
            )
        }

    /**
     * Sent without a bearer token, and device_name is always "Android", unlike login, which sends
     * the caller's name.
     */
    suspend fun refresh(refreshToken: String, deviceId: String): AuthSession =
        withContext(Dispatchers.IO) {
            parseSession(
                request(
                    "auth/refresh.php",
                    "POST",
                    JSONObject().put("refresh_token", refreshToken).put("device_id", deviceId).put("device_name", "Android"),
                    null
                )
            )
        }

    /**
     * Throws a JSONException if a successful reply lacks data or web_ticket.
     */
    suspend fun newWebTicket(accessToken: String): String =
        withContext(Dispatchers.IO) {
            request("auth/web_ticket.php", "POST", JSONObject(), accessToken)
                .getJSONObject("data")
                .getString("web_ticket")
        }

    /**
     * The result is typed Any because the try yields either the JSONObject reply or Unit after any
     * exception, so callers cannot rely on its shape.
     */
    suspend fun logout(accessToken: String?, refreshToken: String?): Any = withContext(Dispatchers.IO) {
        // Failures of the server-side logout are ignored.
        try {
            request("auth/logout.php", "POST", JSONObject().put("refresh_token", refreshToken.orEmpty()), accessToken)
        } catch (e: Exception) {
            Unit
        }
    }

    /**
     * access_token, refresh_token and web_ticket are required, and getString throws otherwise. A
     * missing student object becomes an empty one, so the name falls back to "Student".
     */
    private fun parseSession(json: JSONObject): AuthSession {
        val data = json.getJSONObject("data")
        val student = data.optJSONObject("student") ?: JSONObject()
        return AuthSession(
            accessToken = data.getString("access_token"),
            refreshToken = data.getString("refresh_token"),
            webTicket = data.getString("web_ticket"),
            studentName = student.optString("student_name", "Student")
        )
    }

    private fun request(path: String, method: String, json: JSONObject?, bearer: String?): JSONObject {
        val url = URL(AppConfig.API_BASE_URL + path)
        val connection = (url.openConnection() as HttpsURLConnection).apply {
            requestMethod = method
            connectTimeout = 20_000
            readTimeout = 30_000
            useCaches = false
            doInput = true
        }

        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        connection.setRequestProperty("User-Agent", "RalneFenAndroid/1.0")
        // A null or blank token sends the request with no Authorization header.
        if (!bearer.isNullOrBlank()) {
            connection.setRequestProperty("Authorization", "Bearer $bearer")
        }
        try {
            // doOutput must be set before outputStream is opened, and no body is written for GET
            // or a null json.
            if (method != "GET" && json != null) {
                connection.doOutput = true
                connection.outputStream.use { stream ->
                    stream.write(json.toString().toByteArray(Charsets.UTF_8))
                }
            }

            val code = connection.responseCode
            // Non-2xx replies are read from errorStream so the server's message can be shown. A
            // null stream gives empty text, which then fails to parse below.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()

            // Both the HTTP status and the server's `success` flag must indicate success.
            val response = try {
                JSONObject(text)
            } catch (e: Exception) {
                // For an empty or unparseable body, statuses from 500 upward get the
                // server-invalid message and all others the generic one.
                throw ApiException(code, if (code >= 500) "Server response invalid hai." else "Request failed.")
            }
            if (code !in 200..299 || !response.optBoolean("success", false)) {
                throw ApiException(code, response.optString("message", "Request failed."))
            }
            return response
        } finally {
            // Runs on success and on every throw.
            connection.disconnect()
        }
    }
}
