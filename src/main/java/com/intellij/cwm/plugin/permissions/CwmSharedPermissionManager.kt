/*
 * Answers a guest session's permission model and names a model for the usage log by lowercasing
 * it, so READ_ONLY is logged as read_only.
 */
package com.intellij.cwm.plugin.permissions

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

enum class CwmPermissionModel { READ_ONLY, EDIT_FILES, FULL_ACCESS }

/** The permissions that the host shares with its guests: one model for every guest session. */
class CwmSharedPermissionManager {
  /**
   * Always READ_ONLY, so getClientPermissionModel returns it for whichever session is passed.
   */
  private val guestPermissions = CwmPermissionModel.READ_ONLY

  fun getClientPermissionModel(session: ClientProjectSession): CwmPermissionModel = guestPermissions

  companion object {
    fun getInstance(project: Project): CwmSharedPermissionManager = project.service()
  }
}

/** The permission model as the usage log names it. */
fun CwmPermissionModel.toStatisticsData(): String = name.lowercase()
