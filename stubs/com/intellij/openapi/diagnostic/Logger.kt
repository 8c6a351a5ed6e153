// Stand-in for the host IDE's logger: writes through java.util.logging, an error as SEVERE.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger private constructor(private val log: java.util.logging.Logger) {
  fun info(message: String) = log.info(message)

  fun warn(message: String, t: Throwable?) = log.log(Level.WARNING, message, t)

  fun error(message: String, t: Throwable? = null) = log.log(Level.SEVERE, message, t)

  companion object {
    // The logger category is the bare class name, while the platform's Logger.getInstance(Class)
    // puts "#" before it.
    @JvmStatic
    fun getInstance(category: Class<*>): Logger = Logger(java.util.logging.Logger.getLogger(category.name))
  }
}
