/*
 * Mixin that supplies a symbol list registry to the classes that extend it.
 */
package com.renvaro.controller.common.informationmodel.variables

trait SymbolListRegistryComponent {
  def symbolListRegistry:SymbolListRegistry
}
