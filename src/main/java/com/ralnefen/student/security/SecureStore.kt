package com.ralnefen.student.security

import android.content.Context
import android.os.Build
import java.util.UUID

/**
 * Keeps the session in the app's private SharedPreferences. The device id is made once per install
 * and survives clearSession.
 */
class SecureStore(context: Context) {
    private val prefs = context.getSharedPreferences("secure_session", Context.MODE_PRIVATE)

    fun accessToken(): String? = prefs.getString(KEY_ACCESS_TOKEN, null)

    fun refreshToken(): String? = prefs.getString(KEY_REFRESH_TOKEN, null)

    fun saveTokens(accessToken: String, refreshToken: String) {
        prefs.edit().putString(KEY_ACCESS_TOKEN, accessToken).putString(KEY_REFRESH_TOKEN, refreshToken).apply()
    }

    fun saveStudentName(name: String) {
        prefs.edit().putString(KEY_STUDENT_NAME, name).apply()
    }

    fun clearSession() {
        prefs.edit().remove(KEY_ACCESS_TOKEN).remove(KEY_REFRESH_TOKEN).remove(KEY_STUDENT_NAME).apply()
    }

    fun deviceId(): String =
        prefs.getString(KEY_DEVICE_ID, null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_DEVICE_ID, it).apply() }

    fun deviceName(): String = "${Build.MANUFACTURER} ${Build.MODEL}"

    private companion object {
        const val KEY_ACCESS_TOKEN = "access_token"
        const val KEY_REFRESH_TOKEN = "refresh_token"
        const val KEY_STUDENT_NAME = "student_name"
        const val KEY_DEVICE_ID = "device_id"
    }
}
