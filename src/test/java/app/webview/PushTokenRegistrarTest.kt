/*
 * Calls PushTokenRegistrar directly against LoopbackServer, wrapping its suspend calls in
 * runBlocking. With false as the last argument, registration goes out as a POST to
 * /setDeviceTokenForPush under baseUrl. It carries the bearer token, the DeviceId header and a
 * JSON body, and gives a non-null result on success. BadResponseException's message must embed the
 * response's text form and the quoted body.
 */
package app.webview

import app.api.AuthTokens
import app.error.BadResponseException
import io.ktor.client.request.get
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class PushTokenRegistrarTest {
    private val tokens = AuthTokens("tok", "dev-1")

    @Test
    fun registersOnTheOlderEndpointByPostAndGivesNullOnFailure() = runBlocking {
        val server = LoopbackServer(200, """{"status":"ok"}""")
        PushTokenRegistrar.baseUrl = server.url
        assertNotNull(PushTokenRegistrar.registerDeviceToken(tokens, "push-1", false))
        assertEquals("POST /setDeviceTokenForPush Bearer tok dev-1 {\"deviceToken\":\"push-1\"}", server.requests.poll())
        server.stop()
        // With the server stopped the request cannot connect, and the failure comes back as null
        // rather than as an exception.
        assertNull(PushTokenRegistrar.registerDeviceToken(tokens, "push-1", false))
    }

    @Test
    fun badResponseExceptionTellsTheResponseAndItsText() = runBlocking {
        val server = LoopbackServer(500, "boom")
        val response = PushTokenRegistrar.client.get(server.url + "/x")
        assertEquals("Bad response: HttpResponse[${server.url}/x, 500 Internal Server Error]. Text: \"boom\"",
            BadResponseException(response, "boom").message)
        server.stop()
    }
}
