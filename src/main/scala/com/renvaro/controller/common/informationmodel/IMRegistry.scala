package com.renvaro.controller.common.informationmodel

import com.renvaro.controller.common.informationmodel.variables.{SymbolListRegistryComponent, ValueTypeRegistryComponent}

/**
 * The value-type and symbol-list registries of an information model, handed on together.
 */
trait IMRegistry extends ValueTypeRegistryComponent with SymbolListRegistryComponent
