/*
 * Exercises LicenseVerifier through the shared LicensingFacade's confirmation stamp and the
 * cwm.license.use.registry system property. Both are reset after each test so that no test sees
 * another's state.
 */
package com.intellij.cwm.licensing

import com.intellij.ui.LicensingFacade
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.Base64

class LicenseVerifierTest {
  private val facade = LicensingFacade.getInstance()!!

  @AfterEach
  fun tearDown() {
    facade.setConfirmationStamp(null)
    System.clearProperty(REGISTRY_KEY)
  }

  @Test
  fun `no stamp is no licence`() {
    System.setProperty(REGISTRY_KEY, "true")
    assertFalse(LicenseVerifier.isLicenseValid())
    assertFalse(LicenseVerifier.hasAnyValidLicense())
  }

  @Test
  fun `each kind of stamp a test can make is refused`() {
    // The same Base64 string is used for the payload, signature and certificate, so the key has
    // the right form but cannot verify.
    val encoded = Base64.getEncoder().encodeToString("CWM 2999-01-01".toByteArray())
    val tomorrow = System.currentTimeMillis() + 24 * 60 * 60 * 1000
    // Covers the key, stamp and eval prefixes plus an unlisted trial prefix; each one is expected
    // to be refused.
    for (stamp in listOf("key:$encoded-$encoded-$encoded", "stamp:x${System.currentTimeMillis()}", "eval:$tomorrow", "trial:$tomorrow")) {
      facade.setConfirmationStamp(stamp)
      assertFalse(LicenseVerifier.isLicenseValid(), stamp)
    }
  }

  @Test
  fun `the registry key switches the stamp check of hasAnyValidLicense`() {
    // The assertions expect this bare stamp: prefix to count only when the registry key is on.
    facade.setConfirmationStamp("stamp:")
    assertFalse(LicenseVerifier.isLicenseRegistryEnabled())
    assertFalse(LicenseVerifier.hasAnyValidLicense())

    System.setProperty(REGISTRY_KEY, "true")
    assertTrue(LicenseVerifier.hasAnyValidLicense())
    assertEquals(LicenseConfig.productCodes(), LicenseVerifier.getProductCodes())
  }

  private companion object {
    const val REGISTRY_KEY = "cwm.license.use.registry"
  }
}
