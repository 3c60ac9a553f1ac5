/*
 * Builds an immutable domain that describes the template in use and holds one child, a template
 * type variable. apply pairs the template element key with the domain and takes that single child
 * from templateType.
 */
package com.valsavel.bpc.model

import com.renvaro.controller.common.informationmodel.factory.ItemActorFactoryProvider
import com.renvaro.controller.common.informationmodel.patterns.UnspecificPattern
import com.renvaro.controller.common.informationmodel.structure.definition._
import com.renvaro.controller.common.informationmodel.symbollists.Quality
import com.renvaro.controller.common.informationmodel.structure.definition.immutable.DomainDefinition
import com.renvaro.controller.common.informationmodel.variables._
import com.valsavel.bpc.constants.BpcElements
import com.valsavel.bpc.symbollists.TemplateType

object TemplateDomainDefinition {

  def apply(): ChildDefinition =  BpcElements.TemplateElement -> DomainDefinition(
    "A domain containing information about the current used template",
    Seq(templateType),
    UnspecificPattern
  )(ItemActorFactoryProvider.ImmutableDomainActorFactoryProvider)

  /**
   * Being a def, each call builds a new variable definition. Its metadata marks it non-writeable,
   * and it starts at Unknown with a bad, waiting-for-initial-data quality.
   */
  private[this] def templateType: ChildDefinition = BpcElements.TemplateTypeElement -> VariableDefinition(
    VariableMetadata[TemplateType.Symbol](
      description = "The type of the current used template",
      writeable = false
    )(TemplateType.ValueType),
    VariableValue(
      TemplateType.Unknown,
      quality = Quality.BadWaitingForInitialData
    )(TemplateType.ValueType)
  )

}
