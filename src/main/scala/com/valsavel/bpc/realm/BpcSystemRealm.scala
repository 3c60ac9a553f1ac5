/*
 * Provides the bioprocess controller's system realm as a single SystemRealm object.
 */
package com.valsavel.bpc.realm

import com.renvaro.controller.common.informationmodel.realm.{SystemRealm, UnitRealm}

/**
  * Defines the Bioprocess Controller realm.
  */
object BpcSystemRealm extends SystemRealm {
  /**
   * Empty, so neither the left nor the right unit realm is registered here.
   */
  protected[this] val unitRealms: Set[UnitRealm] = Set.empty
}
