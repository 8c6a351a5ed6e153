/*
 * Retries a suspending block with delays that start at 200 ms and grow by a factor.
 */
package com.intellij.cwm.plugin.join

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

private const val FIRST_DELAY_MILLIS = 200.0

/** Runs [block] up to [attempts] times while it fails, each delay before the next try [factor] times the last. */
suspend fun <T> withExponentialRetry(factor: Double, attempts: Int, block: suspend () -> T): T {
  var delayMillis = FIRST_DELAY_MILLIS
  // With factor 2 and 4 attempts the waits are 200, 400 and 800 ms. An attempts value of 1 or less
  // calls block just once, and that call's exception escapes.
  repeat(attempts - 1) {
    try {
      return block()
    }
    catch (e: CancellationException) {
      throw e
    }
    catch (e: Exception) {
      delay(delayMillis.toLong())
      delayMillis *= factor
    }
  }
  return block()
}
