/*
 * Item definitions are also actor factories and must supply a description.
 */
package com.renvaro.controller.common.informationmodel.structure.definition

import com.renvaro.controller.common.informationmodel.factory.ItemActorFactory

trait ItemDefinition extends ItemActorFactory {
  def description: String
}
