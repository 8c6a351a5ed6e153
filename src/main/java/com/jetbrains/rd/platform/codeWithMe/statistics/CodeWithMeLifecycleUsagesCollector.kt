/*
 * Records guest lifecycle events as info lines on the platform logger. Each line carries the
 * session, the client id's value and the guest count passed in. The transport is written by its
 * enum name, such as RELAY, unlike the lowercase relay sent in lobby events.
 */
package com.jetbrains.rd.platform.codeWithMe.statistics

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.split.connection.TransportType

object CodeWithMeLifecycleUsagesCollector {
  /** Writes one usage-log line for each event of a guest's lifecycle. */
  object CodeWithMeLifecycleLogger {
    private val LOG = Logger.getInstance(CodeWithMeLifecycleUsagesCollector::class.java)

    fun onCwmGuestConnected(sessionId: String, clientId: ClientId, guests: Int, permissions: String,
                            transportType: TransportType, isRemoteDevHost: Boolean) =
      LOG.info("usage: guest connected session=$sessionId client=${clientId.value} guests=$guests " +
               "permissions=$permissions transport=$transportType remoteDevHost=$isRemoteDevHost")

    fun onCwmGuestDisconnected(sessionId: String, clientId: ClientId, guests: Int, durationInMinutes: Int) =
      LOG.info("usage: guest disconnected session=$sessionId client=${clientId.value} guests=$guests " +
               "durationMinutes=$durationInMinutes")
  }
}
