// Stand-in for the host IDE's transports: how a guest's client reaches the host.
package com.intellij.platform.split.connection

enum class TransportType { DIRECT_TCP, RELAY }
