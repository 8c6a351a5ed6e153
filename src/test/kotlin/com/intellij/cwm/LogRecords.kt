/*
 * Captures SEVERE records by attaching a handler to the java.util.logging root logger while block
 * runs. The handler is removed in finally, even when block throws. Records are added under a lock,
 * since publishing may happen on other threads, and a copy is returned.
 */
package com.intellij.cwm

import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogRecord

/** Runs [block] and answers the SEVERE records that it logged. */
fun errorsLoggedBy(block: () -> Unit): List<LogRecord> {
  val records = mutableListOf<LogRecord>()
  val handler = object : Handler() {
    override fun publish(record: LogRecord) { if (record.level == Level.SEVERE) synchronized(records) { records += record } }
    override fun flush() {}
    override fun close() {}
  }
  val root = java.util.logging.Logger.getLogger("")
  root.addHandler(handler)
  try { block() } finally { root.removeHandler(handler) }
  return synchronized(records) { records.toList() }
}
