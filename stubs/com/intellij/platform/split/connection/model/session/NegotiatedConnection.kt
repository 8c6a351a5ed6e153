// Stand-in for the host IDE's negotiated connection: one whose client has told the host who it is.
package com.intellij.platform.split.connection.model.session

import com.intellij.platform.split.connection.model.Connection
import com.intellij.platform.split.connection.model.client.endpoint.ClientEndpoint

class Negotiation(private val peerInfo: Any?) {
  fun peerInfo(): Any? = peerInfo
}

class NegotiatedConnection(endpoint: ClientEndpoint?, private val negotiation: Negotiation?) : Connection(endpoint) {
  fun negotiation(): Negotiation? = negotiation
}
