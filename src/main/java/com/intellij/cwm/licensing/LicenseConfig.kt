/*
 * Supplies the licence check's fixed inputs: the product codes, switches read from LicenseVerifier
 * and PluginManagerCore, and the values that constant returns by numeric id. The stamp prefixes,
 * the two PEM root certificates and the validity period are reachable only through constant.
 * LicenseData reads the roots from it directly, and ReflectiveAccess reaches it by reflection. Any
 * id not listed throws IllegalArgumentException, so callers must pass one of the exact ids below.
 */
package com.intellij.cwm.licensing

import com.intellij.ide.plugins.PluginManagerCore

object LicenseConfig {
  /**
   * The codes come back in this order, and the licence test compares
   * LicenseVerifier.getProductCodes with this exact list.
   */
  fun productCodes(): List<String> = listOf("CWM", "CWMT")

  fun isStampCheckEnabled(): Boolean = LicenseVerifier.isLicenseRegistryEnabled()

  /**
   * True only when PluginManagerCore reports that the IDE runs from sources.
   */
  fun isDebugMode(): Boolean = PluginManagerCore.isRunningFromSources()

  /** The licence check's constants: stamp prefixes, root certificates (PEM) and the stamp validity in ms. */
  @JvmStatic
  fun constant(id: Long): Any = when (id) {
    0x363271c43a05L -> "key:"
    0x5cfadc85f27L -> "stamp:"
    0x3b87eaa9f9d9L -> "eval:"
    0x4e02a0743823L -> FIRST_ROOT_CERTIFICATE
    0x4ffd58d681d4L -> SECOND_ROOT_CERTIFICATE
    // The stamp validity: 60 * 60 * 1000 = 3,600,000 ms, one hour.
    0x5446d036c0bdL -> 60 * 60 * 1000L
    else -> throw IllegalArgumentException("No licence constant $id")
  }

  // Root certificates generated for this project; their private keys were not kept.
  private const val FIRST_ROOT_CERTIFICATE = """
-----BEGIN CERTIFICATE-----
MIIBozCCAUmgAwIBAgIUToDE1/9b4tByVb3b147XNq4IOXUwCgYIKoZIzj0EAwIw
JzElMCMGA1UEAwwcQ29sbGFib3JhdGlvbiBMaWNlbmNlIFJvb3QgMTAeFw0yNjEy
MTUwMzU3MjZaFw00NjEyMTAwMzU3MjZaMCcxJTAjBgNVBAMMHENvbGxhYm9yYXRp
b24gTGljZW5jZSBSb290IDEwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAAS970FL
3Vaynk/RLPzSjTKP5U0FMqV7FwnxmRm/1EymJowQk92WOttNxsdOrV4itPso9zOL
AKUEyyY9Udok7cEEo1MwUTAdBgNVHQ4EFgQUoYvSPn3/0DAEoyEJ/c/U6nTfGK8w
HwYDVR0jBBgwFoAUoYvSPn3/0DAEoyEJ/c/U6nTfGK8wDwYDVR0TAQH/BAUwAwEB
/zAKBggqhkjOPQQDAgNIADBFAiEA/ov1tgoIOYbFeOr4bFRE0xtqriu5PHtwUOHu
SmACo7MCIA8kqKcoN7F7+dohKthe9CLJh7BUJelBLB2pZ2jPJbvO
-----END CERTIFICATE-----
"""

  /**
   * Has the same form as the first root; LicenseData trusts both, so a chain that ends at either
   * one verifies.
   */
  private const val SECOND_ROOT_CERTIFICATE = """
-----BEGIN CERTIFICATE-----
MIIBozCCAUmgAwIBAgIUKPH364BFqML3WVpviG5imEJbwt4wCgYIKoZIzj0EAwIw
JzElMCMGA1UEAwwcQ29sbGFib3JhdGlvbiBMaWNlbmNlIFJvb3QgMjAeFw0yNjEy
MTUwMzU3MjZaFw00NjEyMTAwMzU3MjZaMCcxJTAjBgNVBAMMHENvbGxhYm9yYXRp
b24gTGljZW5jZSBSb290IDIwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAAQEg5iH
SviK7RpGRtJcRBczwR8ammAAwqC+bZ7bdXKFLvS45LO3P/9DY+syh68BqiUr0LoB
aBZD5ax3IC+4YYsAo1MwUTAdBgNVHQ4EFgQUFQUR74tuHFH7lXmxzAX2Kh1fqL0w
HwYDVR0jBBgwFoAUFQUR74tuHFH7lXmxzAX2Kh1fqL0wDwYDVR0TAQH/BAUwAwEB
/zAKBggqhkjOPQQDAgNIADBFAiEA7FAUgzSd4NtxPtgYd8hW6A+kWG7PKrNTvDDA
8huqRjYCIFDaYT0LvYwkDs4QnLZiCefCbS7yZ5gkDO1iu+paL6rI
-----END CERTIFICATE-----
"""
}
