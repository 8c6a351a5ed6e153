/*
 * Joins a client's short name and version with a slash, so ThinClient and 1.0 give ThinClient/1.0.
 */
package com.intellij.cwm.core.reporting

import com.jetbrains.codeWithMe.client.ClientInfo

object ClientMonikers {
  /** The guest's client as the lobby is told of it: its short name and version. */
  fun moniker(clientInfo: ClientInfo): String = "${clientInfo.shortName}/${clientInfo.version}"
}
