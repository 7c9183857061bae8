/*
 * Carries the HTTP status code alongside the server's or default message.
 */
package com.ralnefen.student.network

class ApiException(val statusCode: Int, override val message: String) : Exception(message)
