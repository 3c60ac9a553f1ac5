package com.valsavel.bpc.model

import com.renvaro.controller.common.informationmodel.variables.DefaultValueTypeRegistryComponent

/**
 * Component with default registry of simple value types for BPC controller
 */
trait BpcValueTypeRegistryComponent extends DefaultValueTypeRegistryComponent with BpcSymbolListRegistryComponent {

  /**
   * Registry of simple value types for BPC controller
   *
   */
  class BpcValueTypeRegistry extends DefaultValueTypeRegistry

}
