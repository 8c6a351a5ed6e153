/*
 * Validates an X.509 chain with the JDK's PKIX validator against trust anchors parsed from the
 * root bytes, and returns the parsed leaf on success.
 */
package com.jetbrains.codeWithMe.licensing

import java.security.cert.CertPathValidator
import java.security.cert.CertificateFactory
import java.security.cert.PKIXParameters
import java.security.cert.TrustAnchor
import java.security.cert.X509Certificate

/** Checks that a certificate chains, through the given intermediates, up to one of the [roots]. */
class CertificateVerifier(private val roots: List<ByteArray>) {
  class VerifiedChain(val leaf: X509Certificate)

  /** Throws when the chain does not verify; [checkValidity] checks each certificate's dates against today. */
  fun verify(certificate: ByteArray, intermediates: List<ByteArray>, checkValidity: Boolean): VerifiedChain {
    val factory = CertificateFactory.getInstance("X.509")
    fun parse(bytes: ByteArray) = factory.generateCertificate(bytes.inputStream()) as X509Certificate
    val leaf = parse(certificate)
    /**
     * The roots are parsed again on every call, each becoming a trust anchor without name
     * constraints.
     */
    val parameters = PKIXParameters(roots.map { TrustAnchor(parse(it), null) }.toSet())
    parameters.isRevocationEnabled = false
    /**
     * With checkValidity false, validation is dated at the leaf's notBefore, so a chain that was
     * valid when the leaf began still passes today.
     */
    if (!checkValidity) parameters.date = leaf.notBefore
    /**
     * The path runs from the leaf through the intermediates in the order given. validate throws
     * CertPathValidatorException when no path reaches a root.
     */
    CertPathValidator.getInstance("PKIX").validate(factory.generateCertPath(listOf(leaf) + intermediates.map(::parse)), parameters)
    return VerifiedChain(leaf)
  }
}
