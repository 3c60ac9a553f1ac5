/*
 * Builds the child entry for one internal value. The entry pairs a copy of the metadata template,
 * with its description replaced, with a variable that holds the given initial value and quality.
 */
package com.renvaro.controller.common.informationmodel.factory

import com.renvaro.controller.common.informationmodel.structure.ChildReference
import com.renvaro.controller.common.informationmodel.structure.definition.ChildDefinition
import com.renvaro.controller.common.informationmodel.structure.definition.VariableDefinition
import com.renvaro.controller.common.informationmodel.symbollists.Quality
import com.renvaro.controller.common.informationmodel.variables._
import com.renvaro.controller.common.informationmodel.variables.SymbolList.Symbol
import scala.concurrent.ExecutionContext.Implicits.global
import ItemActorFactoryProvider._

trait InternalValueDefinitionFactory {

  /**
   * Quality defaults to BadWaitingForInitialData, so a value built without an explicit quality
   * starts marked as still waiting for its first real data.
   */
  def internalValueDefinition[A: ValueType](
    valueElement: ChildReference,
    initialValue: A,
    valueMetadataTemplate: DefaultVariableMetadata[A],
    valueDescription: String,
    quality: Quality.Symbol = Quality.BadWaitingForInitialData) = {

    val metadata = valueMetadataTemplate.copy(description = valueDescription)
    ChildDefinition(
      valueElement,
      VariableDefinition(
        metadata,
        VariableValue(initialValue, quality = quality)
      )
    )
  }
}
