/*
 * Defines a variable item from its metadata and a typed value, checking at construction that both
 * declare the same value type. The companion's withDefault builds the value from the metadata's
 * default with the chosen quality and limit, and fails when the metadata has no default.
 */
package com.renvaro.controller.common.informationmodel.structure.definition

import com.renvaro.controller.common.informationmodel.factory.ItemActorFactoryProvider
import com.renvaro.controller.common.informationmodel.symbollists.Quality
import com.renvaro.controller.common.informationmodel.variables.SymbolList.Symbol
import com.renvaro.controller.common.informationmodel.variables._

case class VariableDefinition[T](metadata: VariableMetadata[T],
    value: VariableValue[T])(
    implicit override val itemActorFactoryProvider: ItemActorFactoryProvider[VariableDefinition[T]]) extends ItemDefinitionBase[VariableDefinition[T]] {

  // A mismatch throws IllegalArgumentException when the definition is constructed.
  require(metadata.valueType == value.valueType,
    "In a VariableDefinition, the valueType of the metadata and the value must be the same")

  override def description: String = metadata.description

  override def toString: String =
    s"a Variable of type ${metadata.valueType} with initial value ${value.value}"
}

object VariableDefinition {
  def withDefault[T](metadata: VariableMetadata[T],
    initialQuality: Quality.Symbol = Quality.Good,
    initialLimit: Limit = NoneLmt)(implicit
    itemActorFactoryProvider: ItemActorFactoryProvider[VariableDefinition[T]]): VariableDefinition[T] = {
    require(metadata.defaultValue.isDefined, "VariableDefinition metadata must contain a default value when created without initial value.")
    val defaultValue = metadata.defaultValue getOrElse metadata.valueType.default
    // The value type and the factory provider are passed explicitly to VariableValue and to the
    // case-class constructor rather than resolved implicitly.
    VariableDefinition(metadata, VariableValue(defaultValue,
      quality = initialQuality,
      limit = initialLimit)(
      metadata.valueType))(
      itemActorFactoryProvider)
  }
}
