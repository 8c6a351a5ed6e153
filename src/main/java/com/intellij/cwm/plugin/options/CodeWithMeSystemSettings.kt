/*
 * Holds the lobby setting as a state flow seeded from the stored lobby URL. Setting a new URL
 * updates both the stored value and the flow.
 */
package com.intellij.cwm.plugin.options

import com.intellij.ide.util.PropertiesComponent
import kotlinx.coroutines.flow.MutableStateFlow
import java.net.URL

/** The IDE's lobby setting: the public lobby whose URL PropertiesComponent keeps, else the default one. */
class CodeWithMeSystemSettings {
  /**
   * Always starts as an editable Public lobby. The Loading, Disabled and Enterprise states arrive
   * only when the flow's value is assigned directly, as the startup tests do.
   */
  val currentConfig = MutableStateFlow<LobbyServerConfiguration>(
    publicLobby(PropertiesComponent.getInstance().getValue(LOBBY_URL_KEY) ?: DEFAULT_LOBBY_URL))

  fun setLobbyUrlToPropertiesComponent(url: URL) {
    PropertiesComponent.getInstance().setValue(LOBBY_URL_KEY, url.toString())
    currentConfig.value = publicLobby(url.toString())
  }

  companion object {
    const val DEFAULT_LOBBY_URL = "https://lobby.cwm.invalid"
    private const val LOBBY_URL_KEY = "cwm.lobby.url"

    private fun publicLobby(url: String) = LobbyServerConfiguration.Public(LobbyServerUrl(url, isEditable = true))
  }
}
