// Stand-in for the host IDE's start mode: the stand-in host is a desktop IDE, not a remote development host.
package com.intellij.idea

object AppMode {
  @JvmStatic
  fun isRemoteDevHost(): Boolean = false
}
