/*
 * Pairs the bearer access token with the device id for registrar calls.
 */
package app.api

class AuthTokens(val accessToken: String, val deviceId: String)
