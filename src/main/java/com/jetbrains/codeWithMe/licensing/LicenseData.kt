/*
 * Verifies a licence key in the constructor, then answers per-product expiry checks from the dates
 * it parsed. The certificate chain is checked first and the ECDSA signature over the raw payload
 * bytes second. Only after both pass is the payload read as text.
 */
package com.jetbrains.codeWithMe.licensing

import com.intellij.cwm.licensing.LicenseConfig
import java.security.Signature
import java.time.LocalDate
import java.util.Base64

/**
 * A licence key: `payload-signature-certificate[-intermediate...]`, each part Base64. The payload holds a line
 * `PRODUCT_CODE yyyy-mm-dd` for each product it licenses, up to that date; the signature must verify with the
 * certificate, and the certificate must chain up to the licence root certificates. Throws when it does not.
 */
class LicenseData(rawKey: String) {
  /**
   * Maps each product code to its last paid day. A product missing from the map counts as not
   * licensed, and a date equal to today still licenses.
   */
  private val paidUpTo: Map<String, LocalDate>

  init {
    // Every dash-separated part must be valid Base64. A key with fewer than three parts throws
    // IndexOutOfBoundsException at parts[2].
    val parts = rawKey.split('-').map { Base64.getDecoder().decode(it) }
    val roots = listOf(0x4e02a0743823L, 0x4ffd58d681d4L).map { (LicenseConfig.constant(it) as String).toByteArray() }
    val certificate = CertificateVerifier(roots).verify(parts[2], parts.drop(3), true).leaf
    val signature = Signature.getInstance("SHA256withECDSA")
    signature.initVerify(certificate)
    signature.update(parts[0])
    require(signature.verify(parts[1])) { "The licence key's signature does not verify" }
    // Each non-blank line splits at its first space into a code and an ISO date. A repeated
    // product keeps its last line, and an unparsable date throws DateTimeParseException.
    paidUpTo = String(parts[0], Charsets.UTF_8).lines().filter { it.isNotBlank() }
      .associate { it.substringBefore(' ') to LocalDate.parse(it.substringAfter(' ')) }
  }

  /** True when this key does not license [productCode] today. */
  fun isNotLicensedFor(productCode: String): Boolean = paidUpTo[productCode]?.isBefore(LocalDate.now()) ?: true
}
