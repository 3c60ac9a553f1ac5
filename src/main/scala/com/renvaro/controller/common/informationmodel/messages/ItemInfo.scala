/*
 * Models the items a message can describe, each with a description. A variable item pairs metadata
 * with a value, and its constructor throws unless both carry the value type given for T. A domain
 * item lists child path elements and a pattern type.
 */
package com.renvaro.controller.common.informationmodel.messages

import com.renvaro.controller.common.informationmodel.structure.PathElement
import com.renvaro.controller.common.informationmodel.variables.{ValueType, VariableMetadata, VariableValue}
import com.renvaro.controller.common.informationmodel.patterns.PatternType

sealed trait ItemInfo {
  def description: String
}

final case class VariableInfo[T: ValueType] (metadata: VariableMetadata[T], value: VariableValue[T]) extends ItemInfo {
  // Both checks throw IllegalArgumentException at construction, so any VariableInfo that exists
  // has one agreed value type.
  require(metadata.valueType == implicitly[ValueType[T]], "Metadata value type doesn't match")
  require(
    metadata.valueType == value.valueType,
    "Metadata value type and value's value type must be the same"
  )
  
  def description: String = metadata.description
}

final case class DomainInfo(description: String, children: Seq[PathElement], patternType: PatternType) extends ItemInfo
