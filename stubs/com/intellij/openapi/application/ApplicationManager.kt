// Stand-in for the host IDE's application: the container of the plug-in's application services.
package com.intellij.openapi.application

import com.intellij.openapi.components.ComponentManager

class Application internal constructor() : ComponentManager("applicationService") {
  override fun injectables(): List<Any> = listOf(this)
}

object ApplicationManager {
  private val application = Application()

  @JvmStatic
  fun getApplication(): Application = application
}
