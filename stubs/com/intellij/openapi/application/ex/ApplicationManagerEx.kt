// Stand-in for the host IDE's extended application manager: the stand-in host is no integration test run.
package com.intellij.openapi.application.ex

object ApplicationManagerEx {
  @JvmStatic
  fun isInIntegrationTest(): Boolean = false
}
