/*
 * Checks what a shared project reports to a local LobbyServer as guests connect and leave. Each
 * test gets its own lobby, and the IDE's lobby setting points at it before any project opens.
 * sharedProject requests a join link and consumes the created event, so later polls see only guest
 * events. nextEvent waits up to ten seconds and fails with a NullPointerException when nothing
 * arrives.
 */
package com.intellij.cwm.guest

import com.intellij.cwm.errorsLoggedBy
import com.intellij.cwm.example.connectGuest
import com.intellij.cwm.example.disconnectGuest
import com.intellij.cwm.licensing.JoinLinkFlags
import com.intellij.cwm.lobby.LobbyServer
import com.intellij.cwm.plugin.options.CodeWithMeSystemSettings
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.platform.split.connection.TransportType
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.net.URL
import java.util.concurrent.TimeUnit

class GuestSessionServiceTest {
  private val lobby = LobbyServer()

  init {
    // JUnit creates the class anew for each test, so each test's lobby replaces the previous URL
    // before a project opens.
    ApplicationManager.getApplication().service<CodeWithMeSystemSettings>().setLobbyUrlToPropertiesComponent(URL(lobby.url))
  }

  @AfterEach
  fun tearDown() = lobby.close()

  /** A project shared through a join link, as the IDE's share action does. */
  private fun sharedProject(name: String): Project = Project.open(name).also { project ->
    JoinLinkFlags.getInstance(project).requestLobbyUri().toCompletableFuture().get(10, TimeUnit.SECONDS)
    // The lobby queues session creation as an event; taking it here keeps later polls on guest
    // events only.
    assertEquals("created", nextEvent()["event"])
  }

  private fun nextEvent(): Map<String, String> = lobby.events.poll(10, TimeUnit.SECONDS)!!

  @Test
  fun `a guest's connection is reported to the lobby`() {
    // RELAY is expected as relay from asJoinLinkTransportType, and the moniker as ThinClient/1.0
    // from connectGuest's client info.
    connectGuest(sharedProject("connect"), "ann", TransportType.RELAY)

    val connected = nextEvent()
    assertEquals("connected", connected["event"])
    assertEquals("relay", connected["transport"])
    assertEquals("ThinClient/1.0", connected["moniker"])
    assertEquals("ann@example.invalid", connected["userSubject"])
    // installId only has to be present; no particular value is required.
    assertNotNull(connected["installId"])
  }

  @Test
  fun `a guest's disconnection is reported with its duration and whether the connection ended`() {
    val project = sharedProject("disconnect")
    val left = connectGuest(project, "ben", TransportType.DIRECT_TCP)
    val dropped = connectGuest(project, "cy", TransportType.DIRECT_TCP)
    // Drops the two connected events so that the next two polls are the disconnections, in the
    // order the guests leave.
    lobby.events.clear()

    disconnectGuest(left, terminated = true)
    disconnectGuest(dropped, terminated = false)

    val (terminated, closed) = listOf(nextEvent(), nextEvent())
    assertEquals(listOf("disconnected", "ben@example.invalid"), listOf(terminated["event"], terminated["userSubject"]))
    assertEquals(listOf("disconnected", "cy@example.invalid"), listOf(closed["event"], closed["userSubject"]))
    assertTrue(terminated["durationMillis"]!!.toLong() >= 0)
    // The terminated and closed reasons only have to differ; their wording is not checked.
    assertNotEquals(terminated["reason"], closed["reason"])
  }

  @Test
  fun `without a join link session a disconnection logs an error and reports nothing`() {
    // The project is opened without requestLobbyUri, so no join link session exists. Exactly one
    // SEVERE record and no lobby event are expected.
    val session = connectGuest(Project.open("unshared"), "dee", TransportType.DIRECT_TCP)

    val errors = errorsLoggedBy { disconnectGuest(session, terminated = true) }

    assertEquals(1, errors.size)
    assertTrue(lobby.events.isEmpty())
  }
}
