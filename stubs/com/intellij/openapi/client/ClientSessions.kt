// Stand-in for the host IDE's client sessions: one per client in a project, the container of the plug-in's
// services that plugin.xml registers for that kind of client, with a coroutine scope of its own.
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import java.util.concurrent.CopyOnWriteArrayList

enum class ClientKind { LOCAL, GUEST }

class ClientProjectSession internal constructor(val project: Project, val clientId: ClientId, val kind: ClientKind)
  : ComponentManager("projectService", kind.name.lowercase()) {
  val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  override fun injectables(): List<Any> = listOf(this, coroutineScope)
}

object ClientSessionsManager {
  private val sessions = CopyOnWriteArrayList<ClientProjectSession>()

  /**
   * Matches the kind by equality, while the platform's ClientKind also has group kinds such as
   * REMOTE and ALL, each matching several kinds of session.
   */
  @JvmStatic
  fun getProjectSessions(project: Project, kind: ClientKind): List<ClientProjectSession> =
    sessions.filter { it.project == project && it.kind == kind }

  fun openSession(project: Project, clientId: ClientId, kind: ClientKind): ClientProjectSession =
    ClientProjectSession(project, clientId, kind).also(sessions::add)

  fun closeSession(session: ClientProjectSession) {
    sessions.remove(session)
    session.coroutineScope.cancel()
  }
}
