/*
 * Reads typed values out of the bound variables supplied by InboundVariablesSupport, filtered by
 * value type and, optionally, by the last element of each variable's path. Every method runs a
 * single `collect` over `boundVariables`, keeping entries whose stored type equals the implicit
 * `ValueType[A]` and unwrapping them with its extractor. Optional entries without a value use the
 * caller's default.
 */
package com.renvaro.controller.common.informationmodel.binding

import com.renvaro.controller.common.informationmodel.structure.*:: // path extractor: init *:: last element
import com.renvaro.controller.common.informationmodel.structure.PathElement
import com.renvaro.controller.common.informationmodel.variables.ValueType

trait InboundValuesSupport {
  // The self-type is where `boundVariables` comes from, so this trait can only be mixed into
  // classes that also mix in InboundVariablesSupport.
  this: InboundVariablesSupport =>

  protected def getOptionalBoundValuesWithName[A: ValueType](lastPathElement: PathElement, defaultOption: A)(implicit valueType : ValueType[A]): Seq[A] = boundVariables.collect {
    // The backticks compare against the given path element and type instead of binding new names,
    // so a path matches only if its final element equals `lastPathElement`.
    case OptionalBoundValue(_ *:: `lastPathElement`, valueOption, `valueType`) => valueOption.getOrElse(defaultOption) match {
      case valueType(v) => v
    }
  }

  protected def getMandatoryBoundValuesWithName[A: ValueType](lastPathElement: PathElement)(implicit valueType : ValueType[A]): Seq[A] = boundVariables collect {
    case BoundValue(_ *:: `lastPathElement`, value, `valueType`) => value match {
      case valueType(v) => v
    }
  }

  /**
   * Results follow the order of `boundVariables`, with optional and mandatory entries interleaved.
   */
  protected def getBoundValuesWithName[A: ValueType](lastPathElement: PathElement, defaultOption: A)(implicit valueType : ValueType[A]): Seq[A] = boundVariables collect {
    case OptionalBoundValue(_ *:: `lastPathElement`, valueOption, `valueType`) => valueOption.getOrElse(defaultOption) match {
      case valueType(v) => v
    }
    case BoundValue(_ *:: `lastPathElement`, value, `valueType`) => value match {
      case valueType(v) => v
    }
  }

  /**
   * Without a path pattern, every optional entry of the requested type is kept.
   */
  protected def getAllOptionalBoundValues[A: ValueType](defaultOption: A)(implicit valueType : ValueType[A]): Seq[A] = boundVariables collect {
    case OptionalBoundValue(_, valueOption, `valueType`) => valueOption.getOrElse(defaultOption) match {
      case valueType(v) => v
    }
  }

  protected def getAllMandatoryBoundValues[A: ValueType](implicit valueType : ValueType[A]): Seq[A] = boundVariables collect {
    case BoundValue(_, value, `valueType`) => value match {
      case valueType(v) => v
    }
  }

  protected def getAllBoundValues[A: ValueType](defaultOption: A)(implicit valueType : ValueType[A]): Seq[A] = boundVariables collect {
    case OptionalBoundValue(_, valueOption, `valueType`) => valueOption.getOrElse(defaultOption) match {
      case valueType(v) => v
    }
    case BoundValue(_, value, `valueType`) => value match {
      case valueType(v) => v
    }
  }

}
