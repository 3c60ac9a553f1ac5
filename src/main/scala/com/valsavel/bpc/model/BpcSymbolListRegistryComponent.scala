package com.valsavel.bpc.model

import com.renvaro.controller.common.informationmodel.symbollists.ControllerSymbolListRegistryComponent
import com.renvaro.controller.common.informationmodel.variables.SymbolList
import com.valsavel.bpc.realm.BpcDeviceRealm

/**
 * Component with local registry of BPC symbol lists
 */
trait BpcSymbolListRegistryComponent extends ControllerSymbolListRegistryComponent {

  /**
   * Local symbol list registry
   *
   */
  class BpcSymbollistRegistry extends ControllerSymbolListRegistry {
    /**
     * @return all symbol lists of this registry
     */
    override def all: Set[SymbolList] = super.all ++ BpcDeviceRealm.symbolListByInternalName.values

  }

}
