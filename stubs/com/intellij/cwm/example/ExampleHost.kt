// Example host start: plays the host IDE's part. It starts the stand-in lobby, points the IDE's lobby setting at it,
// opens a project (running plugin.xml's startup activities), asks JoinLinkFlags for a join link when the startup
// activity made none (as the IDE's share action would), connects the guests named on the command line, then
// disconnects them.
package com.intellij.cwm.example

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.guest.GuestSessionService
import com.intellij.cwm.licensing.JoinLinkFlags
import com.intellij.cwm.lobby.LobbyServer
import com.intellij.cwm.plugin.join.BackendJoinLinkManager
import com.intellij.cwm.plugin.options.CodeWithMeSystemSettings
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.platform.split.connection.TransportType
import com.intellij.platform.split.connection.model.client.endpoint.ClientEndpoint
import com.intellij.platform.split.connection.model.session.NegotiatedConnection
import com.intellij.platform.split.connection.model.session.Negotiation
import com.jetbrains.codeWithMe.client.ClientInfo
import com.jetbrains.rdserver.connections.ServerConnectionManager
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import java.net.URL
import java.util.UUID
import java.util.concurrent.TimeUnit

fun main(guestNames: Array<String>) {
  LobbyServer(Integer.getInteger("cwm.example.lobby.port", 0)).use { lobby ->
    ApplicationManager.getApplication().service<CodeWithMeSystemSettings>().setLobbyUrlToPropertiesComponent(URL(lobby.url))
    val project = Project.open("example")
    if (BackendJoinLinkManager.getInstance(project).currentSessionId == null) {
      val joinLink = JoinLinkFlags.getInstance(project).requestLobbyUri().toCompletableFuture().get(1, TimeUnit.MINUTES)
      println("join link: $joinLink")
    }
    val sessions = guestNames.map { connectGuest(project, it, TransportType.DIRECT_TCP) }
    sessions.forEach { disconnectGuest(it, terminated = true) }
  }
}

/** A guest's client connects: the host registers its connection, opens its session and starts the session service. */
fun connectGuest(project: Project, name: String, transport: TransportType): ClientProjectSession {
  val clientId = ClientId(name)
  val clientInfo = ClientInfo("ThinClient", "1.0", "$name@example.invalid")
  val connection = NegotiatedConnection(ClientEndpoint(transport), Negotiation(clientInfo))
  ServerConnectionManager.getInstance().connect(clientId, connection, UUID.nameUUIDFromBytes(name.toByteArray()).toString())
  val session = ClientSessionsManager.openSession(project, clientId, ClientKind.GUEST)
  session.service<GuestSessionService>().startSession()
  session.awaitBackgroundWork()
  return session
}

/** A guest leaves: its connection ends when [terminated] (else the host closes the session), then the session closes. */
fun disconnectGuest(session: ClientProjectSession, terminated: Boolean) {
  if (terminated) {
    ServerConnectionManager.getInstance().registry().findRegistration(session.clientId).slot().connection().terminate()
  }
  session.service<GuestSessionService>().handleDisconnect()
  session.awaitBackgroundWork()
  ClientSessionsManager.closeSession(session)
}

private fun ClientProjectSession.awaitBackgroundWork() = runBlocking { coroutineScope.coroutineContext.job.children.toList().joinAll() }
