package com.ralnefen.student.network

/**
 * The tokens, the one-time web ticket and the student's name that login and refresh return.
 */
data class AuthSession(
    val accessToken: String,
    val refreshToken: String,
    val webTicket: String,
    val studentName: String
)
