// Stand-in for the host IDE's registry: a key's value is the system property of that name.
package com.intellij.openapi.util.registry

object Registry {
  /**
   * A key with no property gives defaultValue here, while the platform's Registry throws for a key
   * it does not define.
   */
  @JvmStatic
  fun `is`(key: String, defaultValue: Boolean = false): Boolean = System.getProperty(key)?.toBoolean() ?: defaultValue
}
