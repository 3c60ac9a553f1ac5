/*
 * A class that mixes this in must supply the ValueTypeRegistry it depends on.
 */
package com.renvaro
package controller.common.informationmodel.variables

trait ValueTypeRegistryComponent {
  def valueTypeRegistry: ValueTypeRegistry
}
