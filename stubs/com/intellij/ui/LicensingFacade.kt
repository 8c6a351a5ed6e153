// Stand-in for the host IDE's licensing facade: it holds no confirmation stamp; only a test's own call gives it one.
package com.intellij.ui

class LicensingFacade private constructor() {
  @Volatile
  private var stamp: String? = null

  /**
   * productCode is ignored, so one stamp answers for every product, unlike the platform's facade,
   * which looks up each product's own stamp.
   */
  fun getConfirmationStamp(productCode: String): String? = stamp

  fun setConfirmationStamp(stamp: String?) {
    this.stamp = stamp
  }

  companion object {
    private val instance = LicensingFacade()

    @JvmStatic
    fun getInstance(): LicensingFacade? = instance
  }
}
