// Stand-in for the host IDE's client endpoint: the guest's end of a connection.
package com.intellij.platform.split.connection.model.client.endpoint

import com.intellij.platform.split.connection.TransportType

class ClientEndpoint(private val transportType: TransportType) {
  fun transportType(): TransportType = transportType
}
