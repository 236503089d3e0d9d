/*
 * Sends a device push token to one of two server endpoints through one shared Ktor client with
 * JSON content negotiation. The caller's auth tokens become a Bearer Authorization header and a
 * DeviceId header. useApiV1 selects both the URL and the HTTP method. Any exception, from the
 * network or from decoding, is printed and turned into a null result.
 */
package app.webview

import app.api.AuthTokens
import app.model.DeviceTokenResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.headers
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json

object PushTokenRegistrar {
    /**
     * Both base URLs start empty and must be assigned before registering, since each request URL
     * is built by plain concatenation with the path.
     */
    var baseUrl: String = ""
    var apiV1BaseUrl: String = ""

    val client = HttpClient {
        install(ContentNegotiation) {
            json()
        }
    }

    suspend fun registerDeviceToken(tokens: AuthTokens, deviceToken: String, useApiV1: Boolean): DeviceTokenResponse? {
        return try {
            val url = if (useApiV1) {
                apiV1BaseUrl + "/api/v1/deviceTokenForPush"
            } else {
                baseUrl + "/setDeviceTokenForPush"
            }
            val response = client.request(url) {
                contentType(ContentType.Application.Json)
                headers {
                    append(HttpHeaders.Authorization, "Bearer ${tokens.accessToken}")
                    append("DeviceId", tokens.deviceId)
                }
                // The installed json() converter serialises this map as a JSON object with a
                // single deviceToken field.
                setBody(mapOf("deviceToken" to deviceToken))
                // The v1 API takes PUT, the older endpoint POST
                method = if (useApiV1) HttpMethod.Put else HttpMethod.Post
            }
            // Decodes the JSON reply into DeviceTokenResponse; a decoding failure falls into the
            // catch below like any other error.
            response.body<DeviceTokenResponse?>()
        } catch (e: Exception) {
            println("error: $e")
            return null
        }
    }
}
