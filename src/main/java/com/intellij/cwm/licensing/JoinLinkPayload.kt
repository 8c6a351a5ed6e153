/*
 * Holds a join link's lobby and session; its provider builds a new ConnectionNotifier for them on
 * each call.
 */
package com.intellij.cwm.licensing

import com.intellij.cwm.core.reporting.ConnectionNotifier

/** The lobby and the session of a join link. */
class JoinLinkPayload(val lobby: String, val sessionId: String) {
  fun interface NotifierProvider {
    fun notifier(): ConnectionNotifier?
  }

  fun notifierProvider(): NotifierProvider = NotifierProvider { ConnectionNotifier(lobby, sessionId) }
}
