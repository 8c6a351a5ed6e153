/*
 * Resolves Method objects from a table keyed by 48-bit numbers, built once on first use. A caller
 * passes an id and a key; method XORs them and keeps the low 48 bits before the lookup, so a table
 * key is never passed as is. args and noArgs only package invocation arguments as arrays.
 */
package com.jetbrains.codeWithMe.model

import com.intellij.cwm.licensing.LicenseConfig
import com.intellij.ui.LicensingFacade
import com.jetbrains.codeWithMe.licensing.CertificateVerifier
import com.jetbrains.codeWithMe.licensing.LicenseData
import java.lang.reflect.Method
import java.security.Signature
import java.security.cert.Certificate
import java.util.Base64

/** The methods that the licence check and the startup activity call by reflection, each under a key of its own. */
object ReflectiveAccess {
  /**
   * Six keys all map to LicenseConfig.constant, so each reaches the same lookup, and the rest map
   * to one JDK or licence method each. If any getMethod signature is missing, the first access
   * throws.
   */
  private val methods: Map<Long, Method> by lazy {
    val constant = LicenseConfig::class.java.getMethod("constant", Long::class.javaPrimitiveType)
    listOf(0xf67966fa5606L, 0x78175db9f992L, 0x25222e2ec599L, 0x3e9ebc0befeaL, 0x4580302de867L, 0xe77aaae4aee1L)
      .associateWith { constant } + mapOf(
      0x20b6555038dfL to System::class.java.getMethod("getProperty", String::class.java),
      0x1e448b5b215dL to LicensingFacade::class.java.getMethod("getInstance"),
      0xa37cd9242c45L to LicensingFacade::class.java.getMethod("getConfirmationStamp", String::class.java),
      0x1a80bb186888L to LicenseData::class.java.getMethod("isNotLicensedFor", String::class.java),
      0x933ca6ad72faL to Base64::class.java.getMethod("getDecoder"),
      0xe8ff6477f695L to Signature::class.java.getMethod("getInstance", String::class.java),
      0x805ab887e319L to CertificateVerifier::class.java.getMethod(
        "verify", ByteArray::class.java, List::class.java, Boolean::class.javaPrimitiveType),
      0xd4a7ab8d5c5fL to CertificateVerifier.VerifiedChain::class.java.getMethod("getLeaf"),
      0x34aeb1d507deL to Signature::class.java.getMethod("initVerify", Certificate::class.java),
      0x68f160b0728dL to Signature::class.java.getMethod("update", ByteArray::class.java),
      0xa6b5892df44dL to Signature::class.java.getMethod("verify", ByteArray::class.java),
      0xc1aba399057aL to System::class.java.getMethod("currentTimeMillis"),
    )
  }

  /**
   * getValue throws NoSuchElementException when the combined key is not in the table. Bits above
   * the low 48 are discarded, so keys that differ only there resolve alike.
   */
  fun method(id: Long, key: Long): Method = methods.getValue((id xor key) and 0xFFFFFFFFFFFFL)

  /**
   * Returns the vararg array itself, in the form Method.invoke expects.
   */
  fun args(vararg values: Any?): Array<out Any?> = values

  fun noArgs(): Array<out Any?> = emptyArray()
}
