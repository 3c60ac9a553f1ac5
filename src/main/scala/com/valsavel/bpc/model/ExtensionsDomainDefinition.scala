/*
 * Builds the child definition for an immutable extensions domain. It pairs the extensions element
 * key with a domain definition that wraps whatever child definitions the caller passes.
 */
package com.valsavel.bpc.model

import com.renvaro.controller.common.informationmodel.patterns.ExtensionCollection
import com.renvaro.controller.common.informationmodel.factory.ItemActorFactoryProvider
import com.renvaro.controller.common.informationmodel.structure.definition._
import com.renvaro.controller.common.informationmodel.structure.definition.immutable.DomainDefinition
import com.renvaro.controller.common.informationmodel.constants.FunctionSubElements._

object ExtensionsDomainDefinition {
  /**
   * Calling with no arguments yields an extensions domain whose child sequence is empty.
   */
  def apply(children: ChildDefinition*): ChildDefinition =
    ExtensionsElement -> DomainDefinition(
      "Extensions",
      children,
      ExtensionCollection
    )(ItemActorFactoryProvider.ImmutableDomainActorFactoryProvider)
}
