/*
 * Represents an unusable HTTP response. The response-based constructor builds its message from the
 * response and its already-read body text.
 */
package app.error

import io.ktor.client.statement.HttpResponse as ApiResponse

class BadResponseException : IllegalStateException {
    companion object {
        const val DEFAULT_CODE = 0
    }

    constructor(s: String) : super(s)
    constructor(s: String, e: Throwable) : super(s, e)
    constructor(response: ApiResponse, cachedResponseText: String)
            : this("Bad response: $response. Text: \"$cachedResponseText\"")
}
