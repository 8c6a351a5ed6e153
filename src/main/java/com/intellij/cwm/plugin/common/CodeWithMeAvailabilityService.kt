/*
 * Reads the registry on each call instead of caching the answer.
 */
package com.intellij.cwm.plugin.common

import com.intellij.openapi.util.registry.Registry

object CodeWithMeAvailabilityService {
  /** The plug-in's switch, on unless the registry key cwm.enabled turns it off. */
  fun isAvailable(): Boolean = Registry.`is`("cwm.enabled", true)
}
