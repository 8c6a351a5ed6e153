/*
 * Creates a join link session at a lobby and records it on the project. configure may first set a
 * lobby and a direct port. requestLobbyUri then posts the licence state, and the port if one was
 * set, to the lobby's sessions endpoint without blocking. It parses the two-line answer and stores
 * the lobby and session id in BackendJoinLinkManager before completing with the join link. Both
 * fields are volatile because configure and the request may run on different threads.
 */
package com.intellij.cwm.licensing

import com.intellij.cwm.plugin.join.BackendJoinLinkManager
import com.intellij.cwm.plugin.options.CodeWithMeSystemSettings
import com.intellij.cwm.plugin.options.LobbyServerConfiguration
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.concurrent.CompletionStage

/** Asks the lobby for the project's join link session, with the flags that the session is made with. */
class JoinLinkFlags(private val project: Project) {
  @Volatile
  private var lobby: String? = null

  @Volatile
  private var port: Int? = null

  /** Guests connect directly to [port]; a blank [lobby] means the lobby of the IDE settings. */
  fun configure(lobby: String, port: Int) {
    // A blank lobby is stored as null, so the settings' lobby is looked up when the request is
    // made, not when configured.
    this.lobby = lobby.ifBlank { null }
    this.port = port
  }

  fun requestLobbyUri(): CompletionStage<URI> {
    val lobby = (this.lobby ?: settingsLobby()).trimEnd('/')
    // For example, a valid licence with port 5990 posts licensed=true&port=5990; without a port
    // only the licensed field is sent.
    val form = "licensed=${LicenseVerifier.isLicenseValid()}" + (port?.let { "&port=$it" } ?: "")
    val request = HttpRequest.newBuilder(URI("$lobby/sessions"))
      .header("Content-Type", "application/x-www-form-urlencoded")
      .POST(HttpRequest.BodyPublishers.ofString(form))
      .build()
    return client.sendAsync(request, HttpResponse.BodyHandlers.ofString()).thenApply { response ->
      check(response.statusCode() == 200) { "Lobby $lobby answered ${response.statusCode()}: ${response.body()}" }
      // The body must have at least two lines, the session id and then the join link. With fewer
      // lines the destructuring throws and the stage completes exceptionally.
      val (sessionId, joinLink) = response.body().lines()
      val joinLinkManager = BackendJoinLinkManager.getInstance(project)
      // Both values are stored only after a 200 answer, so a failed request leaves the manager's
      // previous state in place.
      joinLinkManager.joinLinkData = JoinLinkPayload(lobby, sessionId)
      joinLinkManager.currentSessionId = sessionId
      URI(joinLink)
    }
  }

  /**
   * Any setting other than Public, such as Loading, Disabled or Enterprise, throws. Because this
   * runs before the request is built, requestLobbyUri throws at once rather than failing its
   * stage.
   */
  private fun settingsLobby(): String =
    when (val config = ApplicationManager.getApplication().service<CodeWithMeSystemSettings>().currentConfig.value) {
      is LobbyServerConfiguration.Public -> config.url.serverURL
      else -> throw IllegalStateException("No public lobby server is configured: $config")
    }

  companion object {
    private val client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()

    fun getInstance(project: Project): JoinLinkFlags = project.service()
  }
}
