/*
 * Drives CodeWithMeStartupActivity through three system properties read when a project opens: a
 * join link file, a direct port and a lobby URL. Each test sets its own LobbyServer as the IDE
 * lobby, and tearDown clears the properties and closes it. openProject resets the activity's
 * private started flag by reflection, so the once-per-JVM activity runs again for each project.
 */
package com.intellij.cwm.startup

import com.intellij.cwm.errorsLoggedBy
import com.intellij.cwm.licensing.JoinLinkFlags
import com.intellij.cwm.lobby.LobbyServer
import com.intellij.cwm.plugin.join.BackendJoinLinkManager
import com.intellij.cwm.plugin.options.CodeWithMeSystemSettings
import com.intellij.cwm.plugin.options.LobbyServerConfiguration
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.net.URL
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText

class CodeWithMeStartupActivityTest {
  private val lobby = LobbyServer()
  private val settings = ApplicationManager.getApplication().service<CodeWithMeSystemSettings>()
  private val properties = listOf(FILE, PORT, LOBBY)

  init {
    settings.setLobbyUrlToPropertiesComponent(URL(lobby.url))
  }

  @AfterEach
  fun tearDown() {
    properties.forEach(System::clearProperty)
    lobby.close()
  }

  /** Opens a project as a freshly started IDE would: the activity runs once per JVM. */
  private fun openProject(vararg startupProperties: Pair<String, String>): Project {
    // The field name must match the activity's own, or every test here fails with
    // NoSuchFieldException.
    val started = CodeWithMeStartupActivity::class.java.getDeclaredField("started")
    started.isAccessible = true
    (started.get(null) as AtomicBoolean).set(false)
    startupProperties.forEach { (name, value) -> System.setProperty(name, value) }
    return Project.open("startup")
  }

  @Test
  fun `join link file gets the lobby's join link in place of the old file`(@TempDir dir: Path) {
    val file = dir.resolve("link.txt")
    file.writeText("old link")

    val project = openProject(FILE to file.toString())

    val created = lobby.events.poll(10, TimeUnit.SECONDS)!!
    assertEquals("created", created["event"])
    // The file must hold exactly the link the lobby reported, replacing the old text, and the
    // session id must be recorded on the project.
    assertEquals(created["link"], file.readText())
    assertEquals(created["session"], BackendJoinLinkManager.getInstance(project).currentSessionId)
    // The directory must end with only the link file, so no temporary or backup file may remain
    // beside it.
    assertEquals(listOf(file), dir.toFile().listFiles()!!.map { it.toPath() })
  }

  @Test
  fun `direct port goes to the lobby it names, a blank one to the settings' lobby`() {
    LobbyServer().use { named ->
      val project = openProject(PORT to "5990", LOBBY to named.url)
      JoinLinkFlags.getInstance(project).requestLobbyUri().toCompletableFuture().get(10, TimeUnit.SECONDS)
      val created = named.events.poll(10, TimeUnit.SECONDS)!!
      assertEquals("5990", created["port"])
      // licensed=false is expected because no valid licence stamp is set here.
      assertEquals("false", created["licensed"])
      assertTrue(lobby.events.isEmpty())
    }

    // With LOBBY cleared, the blank lobby makes the request fall back to the settings' lobby for
    // port 5991.
    System.clearProperty(LOBBY)
    val project = openProject(PORT to "5991")
    JoinLinkFlags.getInstance(project).requestLobbyUri().toCompletableFuture().get(10, TimeUnit.SECONDS)
    assertEquals("5991", lobby.events.poll(10, TimeUnit.SECONDS)!!["port"])
  }

  @Test
  fun `port with file, a lobby that is disabled, enterprise or unreachable log an error and write no file`(@TempDir dir: Path) {
    val file = dir.resolve("link.txt")
    // Closing a freshly started server leaves a URL on which nothing listens.
    val unreachable = LobbyServer().apply { close() }.url
    // The cases run in insertion order, and each sets up one failure. Settings left by an earlier
    // case persist, for example enterprise overwriting disabled until unreachable sets a Public
    // lobby again.
    val cases = mapOf<String, () -> Project>(
      "port and file" to { openProject(PORT to "5990", FILE to file.toString()) },
      "disabled" to { settings.currentConfig.value = LobbyServerConfiguration.Disabled; openProject(FILE to file.toString()) },
      "enterprise" to { settings.currentConfig.value = LobbyServerConfiguration.Enterprise; openProject(FILE to file.toString()) },
      "unreachable" to { settings.setLobbyUrlToPropertiesComponent(URL(unreachable)); openProject(FILE to file.toString()) },
    )
    for ((case, start) in cases) {
      val errors = errorsLoggedBy {
        val project = start()
        // No failing case may record a session id.
        assertNull(BackendJoinLinkManager.getInstance(project).currentSessionId, case)
      }
      // Each case must log exactly one SEVERE record, so an extra error or a swallowed one fails
      // the test.
      assertEquals(1, errors.size, case)
      assertFalse(file.exists(), case)
      assertTrue(lobby.events.isEmpty(), case)
      // The properties are cleared after each case because tearDown runs only once, after the
      // whole loop.
      properties.forEach(System::clearProperty)
    }
  }

  companion object {
    const val FILE = "cwm.startup.lobby.join.link.file"
    const val PORT = "cwm.startup.backend.direct.connections.port"
    const val LOBBY = "cwm.startup.lobby.server.url"
  }
}
