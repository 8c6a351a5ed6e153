// Stand-in for the host IDE's in-place refactoring: the stand-in host shows no balloons.
package com.intellij.refactoring.rename.inplace

object InplaceRefactoring {
  /**
   * The flag is ignored here, while the platform stores it so that in-place renames show their
   * balloon when the IDE runs headless.
   */
  @JvmStatic
  fun setShowBalloonInHeadlessMode(show: Boolean) {
  }
}
