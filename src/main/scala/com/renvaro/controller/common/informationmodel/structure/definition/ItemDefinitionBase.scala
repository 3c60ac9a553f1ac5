/*
 * The self-type makes each implementer pass itself as A, typing its actor factory to it.
 */
package com.renvaro.controller.common.informationmodel.structure.definition

import com.renvaro.controller.common.informationmodel.factory.DefinitionItemActorFactory

trait ItemDefinitionBase[A <: ItemDefinitionBase[A]] extends ItemDefinition with DefinitionItemActorFactory[A] { this: A => }
