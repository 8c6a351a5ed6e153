/*
 * Posts guest connect and disconnect events to one session's lobby as URL-encoded forms, one
 * blocking HTTP/1.1 request per event, on a client that all notifiers share. Both public methods
 * pass their named fields to post, which drops null values, so an absent reason, moniker or user
 * subject is left out of the form rather than sent empty. Any answer other than 200 reaches the
 * caller as an IOException carrying the status and body.
 */
package com.intellij.cwm.core.reporting

import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

/** Tells the lobby of one join link session that its guests connect and disconnect, one request per event. */
class ConnectionNotifier(private val lobby: String, private val sessionId: String) {
  fun notifyConnected(transportType: String, anonymizedInstallId: String?, clientMoniker: String?, userSubject: String?) =
    post("event" to "connected", "transport" to transportType, "installId" to anonymizedInstallId,
         "moniker" to clientMoniker, "userSubject" to userSubject)

  fun notifyDisconnected(transportType: String, clientConnectionDurationInMillis: Long, disconnectReason: String?,
                         anonymizedInstallId: String?, clientMoniker: String?, userSubject: String?) =
    post("event" to "disconnected", "transport" to transportType, "durationMillis" to clientConnectionDurationInMillis.toString(),
         "reason" to disconnectReason, "installId" to anonymizedInstallId, "moniker" to clientMoniker, "userSubject" to userSubject)

  private fun post(vararg fields: Pair<String, String?>) {
    // Null-valued pairs are filtered out before encoding, so encode never sees null; names are not
    // encoded. For example, a null moniker gives event=connected&transport=relay&... with no
    // moniker field.
    val form = fields.filter { it.second != null }.joinToString("&") { (name, value) -> name + "=" + URLEncoder.encode(value, Charsets.UTF_8) }
    // Trailing slashes on the lobby are trimmed, so a lobby given with or without a final slash
    // yields a single slash before sessions.
    val request = HttpRequest.newBuilder(URI("${lobby.trimEnd('/')}/sessions/$sessionId/events"))
      .header("Content-Type", "application/x-www-form-urlencoded")
      .POST(HttpRequest.BodyPublishers.ofString(form))
      .build()
    val response = client.send(request, HttpResponse.BodyHandlers.ofString())
    if (response.statusCode() != 200) throw IOException("Lobby $lobby answered ${response.statusCode()}: ${response.body()}")
  }

  companion object {
    private val client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()
  }
}
