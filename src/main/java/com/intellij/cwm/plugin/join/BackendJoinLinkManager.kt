/*
 * JoinLinkFlags fills both fields once the lobby answers. They are volatile for readers on other
 * threads, and null means the project is not shared.
 */
package com.intellij.cwm.plugin.join

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

/** The join link session that the project is shared in, if any. */
class BackendJoinLinkManager {
  @Volatile
  var currentSessionId: String? = null

  @Volatile
  var joinLinkData: Any? = null

  companion object {
    fun getInstance(project: Project): BackendJoinLinkManager = project.service()
  }
}
