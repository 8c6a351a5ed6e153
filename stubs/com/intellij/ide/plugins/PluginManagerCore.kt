// Stand-in for the host IDE's plug-in manager: the plug-in runs from its build, not from the IDE's sources.
package com.intellij.ide.plugins

object PluginManagerCore {
  @JvmStatic
  fun isRunningFromSources(): Boolean = false
}
