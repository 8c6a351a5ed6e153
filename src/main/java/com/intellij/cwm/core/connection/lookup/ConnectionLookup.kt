/*
 * Gives the project a service through which callers reach the host's server connection manager; it
 * is returned as Any, so a caller must cast it to use it.
 */
package com.intellij.cwm.core.connection.lookup

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.rdserver.connections.ServerConnectionManager

class ConnectionLookup {
  /** The host's connection manager, which holds the guests' connections. */
  fun connectionHolder(): Any = ServerConnectionManager.getInstance()

  companion object {
    fun getInstance(project: Project): ConnectionLookup = project.service()
  }
}
