// Stand-in for the lobby server, on loopback: it creates join link sessions and records and prints each event
// that the plug-in sends it (one form-encoded POST request each).
package com.intellij.cwm.lobby

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicInteger

class LobbyServer(port: Int = 0) : AutoCloseable {
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
  private val sessions = ConcurrentHashMap.newKeySet<String>()
  private val lastId = AtomicInteger()

  /** Each event as its form fields, with "session" and "event" among them, in the order they came. */
  val events = LinkedBlockingQueue<Map<String, String>>()

  val url: String get() = "http://${server.address.address.hostAddress}:${server.address.port}"

  init {
    server.createContext("/sessions", ::handle)
    server.start()
  }

  private fun handle(exchange: HttpExchange) = exchange.use {
    val fields = String(exchange.requestBody.readAllBytes()).split('&').filter { it.isNotEmpty() }
      .associate { field -> field.split('=', limit = 2).map { URLDecoder.decode(it, Charsets.UTF_8) }.let { it[0] to it.getOrElse(1) { "" } } }
    val path = exchange.requestURI.path.removePrefix("/sessions").trim('/').split('/')
    val (status, answer) = when {
      path == listOf("") -> {
        val session = "s" + lastId.incrementAndGet()
        sessions += session
        val joinLink = "$url/join/$session"
        record(mapOf("session" to session, "event" to "created") + fields + ("link" to joinLink))
        200 to "$session\n$joinLink"
      }
      path.size == 2 && path[0] in sessions && path[1] == "events" && "event" in fields -> {
        record(mapOf("session" to path[0]) + fields)
        200 to ""
      }
      else -> 404 to "no such session"
    }
    val bytes = answer.toByteArray()
    exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
  }

  private fun record(event: Map<String, String>) {
    println("lobby: " + event.entries.joinToString(" ") { (name, value) -> "$name=$value" })
    events += event
  }

  override fun close() = server.stop(0)
}
