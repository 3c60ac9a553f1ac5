/*
 * Pairs a child name with its item definition; the implicit conversion lets a (name, definition)
 * tuple be used wherever a ChildDefinition is expected.
 */
package com.renvaro.controller.common.informationmodel.structure.definition

import com.renvaro.controller.common.informationmodel.structure.ChildReference

case class ChildDefinition(name: ChildReference, item: ItemDefinition)

object ChildDefinition {
  implicit def assoc2ChildDefinition(pair: (ChildReference, ItemDefinition)): ChildDefinition = pair match {
    case (name, itemDefinition) ⇒ ChildDefinition(name, itemDefinition)
  }
}
