// Stand-in for the host IDE's client id: names the client (a guest or the host) that work is done for.
package com.intellij.codeWithMe

data class ClientId(val value: String) {
  companion object {
    /** The client of the work on this thread; the stand-in host runs no work on a client's behalf. */
    val currentOrNull: ClientId? get() = null
  }
}
