/*
 * The states a lobby setting can take. Only Public carries a URL, and JoinLinkFlags refuses every
 * other state.
 */
package com.intellij.cwm.plugin.options

sealed class LobbyServerConfiguration {
  data object Loading : LobbyServerConfiguration()

  data object Disabled : LobbyServerConfiguration()

  data object Enterprise : LobbyServerConfiguration()

  data class Public(val url: LobbyServerUrl) : LobbyServerConfiguration()
}

data class LobbyServerUrl(val serverURL: String, val isEditable: Boolean)
