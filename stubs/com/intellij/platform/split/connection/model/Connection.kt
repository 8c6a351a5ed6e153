// Stand-in for the host IDE's connection model: a guest's connection, its endpoint and its state.
package com.intellij.platform.split.connection.model

import com.intellij.platform.split.connection.model.client.endpoint.ClientEndpoint
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

interface ConnectionState

object ActiveState : ConnectionState

object TerminatedState : ConnectionState

open class Connection(private val endpoint: ClientEndpoint?) {
  private val state = MutableStateFlow<ConnectionState>(ActiveState)

  fun endpoint(): ClientEndpoint? = endpoint

  fun state(): StateFlow<ConnectionState> = state

  fun terminate() {
    state.value = TerminatedState
  }
}
