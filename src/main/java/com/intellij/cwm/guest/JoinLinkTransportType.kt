/*
 * Maps each transport to the lowercase name that lobby events carry: direct or relay.
 */
package com.intellij.cwm.guest

import com.intellij.platform.split.connection.TransportType

/** The lobby's name of a transport. */
fun TransportType.asJoinLinkTransportType(): String = when (this) {
  TransportType.DIRECT_TCP -> "direct"
  TransportType.RELAY -> "relay"
}
