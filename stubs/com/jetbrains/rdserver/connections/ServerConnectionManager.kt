// Stand-in for the host IDE's connection manager: the guests' connections, registered as the guests connect.
package com.jetbrains.rdserver.connections

import com.intellij.codeWithMe.ClientId
import com.intellij.platform.split.connection.model.Connection
import com.intellij.platform.split.connection.model.client.endpoint.ClientEndpoint
import java.util.concurrent.ConcurrentHashMap

class ServerConnectionManager private constructor() {
  class Slot(private val connection: Connection) {
    fun connection(): Connection = connection
  }

  class Registration(private val slot: Slot) {
    fun slot(): Slot = slot
  }

  class ConnectionRegistry {
    internal val registrations = ConcurrentHashMap<ClientId, Registration>()

    fun findRegistration(clientId: ClientId): Registration = registrations.getValue(clientId)
  }

  class ClientConnection(private val anonymizedInstallId: String?) {
    fun anonymizedInstallId(): String? = anonymizedInstallId
  }

  private val registry = ConnectionRegistry()
  private val clients = ConcurrentHashMap<ClientEndpoint, ClientConnection>()

  fun registry(): ConnectionRegistry = registry

  fun clientConnection(endpoint: ClientEndpoint): ClientConnection = clients.getValue(endpoint)

  fun connect(clientId: ClientId, connection: Connection, anonymizedInstallId: String?) {
    registry.registrations[clientId] = Registration(Slot(connection))
    connection.endpoint()?.let { clients[it] = ClientConnection(anonymizedInstallId) }
  }

  companion object {
    private val instance = ServerConnectionManager()

    @JvmStatic
    fun getInstance(): ServerConnectionManager = instance
  }
}
