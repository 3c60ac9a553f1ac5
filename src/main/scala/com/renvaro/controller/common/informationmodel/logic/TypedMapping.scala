/*
 * Wraps untyped Mapping values so that the source type, the target paths and the conversion
 * function must agree at compile time. TypedMapping pairs a ConvertingOneToManyMapping or
 * ConversionMapping with its typed target paths. TypedMappingWithSource then joins that mapping
 * with the BoundVariable it reads from, and toUntypedPair hands both back to untyped code. The
 * path-based overloads build a BoundVariable from the TypedPath and then delegate to the
 * BoundVariable overloads.
 */
package com.renvaro.controller.common.informationmodel.logic

import com.renvaro.controller.common.informationmodel.binding.{BoundVariable, TypedPath}
import com.renvaro.controller.common.informationmodel.logic.Mapping.{ConversionMapping, ConvertingOneToManyMapping}
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.variables.ValueType

/**
  * Provides type safe construction of mappings.
  */
trait TypedMapping[In, Out] {
  def asUntyped: Mapping
  val typedTargetPaths: Seq[TypedPath[Out]]
}

object TypedMapping {
  def fromFunction[In: ValueType, Out: ValueType](targets: Seq[TypedPath[Out]])(f: (In) => Out): TypedMapping[In, Out] = {
    // picked up implicitly by ConvertingOneToManyMapping
    implicit val conversion: In => Out = f
    new TypedMapping[In, Out] {
      override val asUntyped: Mapping = new ConvertingOneToManyMapping[In, Out] {
        // Only the untyped paths reach the mapping, while typedTargetPaths keeps the original
        // typed list unchanged.
        override val targetPaths: Seq[Path] = targets.map(_.path)
      }
      override val typedTargetPaths: Seq[TypedPath[Out]] = targets
    }
  }
  def fromPartialFunction[In: ValueType, Out: ValueType](targets: Seq[TypedPath[Out]])(pf: PartialFunction[In, Out]): TypedMapping[In, Out] = new TypedMapping[In, Out] {
    // The partial function is passed explicitly rather than through an implicit conversion, so
    // ConversionMapping decides what happens to inputs outside its domain.
    override val asUntyped: Mapping = new ConversionMapping[In, Out](targets.map(_.path))(pf)
    override val typedTargetPaths: Seq[TypedPath[Out]] = targets
  }
}


case class TypedMappingWithSource[In, Out](boundVariable: BoundVariable[In], typedMapping: TypedMapping[In, Out]) {
  def toUntypedPair: (BoundVariable[In], Mapping) = (boundVariable, typedMapping.asUntyped)
}
object TypedMappingWithSource {
  def fromFunction[In, Out: ValueType](source: BoundVariable[In])(targetPaths: TypedPath[Out]*)(f: (In) => Out): TypedMappingWithSource[In, Out] = {
    // The source's own ValueType supplies the In evidence that TypedMapping.fromFunction needs, so
    // callers only provide evidence for Out.
    implicit val inType: ValueType[In] = source.valueType
    TypedMappingWithSource(source, TypedMapping.fromFunction(targetPaths)(f))
  }
  def fromFunction[In, Out: ValueType](sourcePath: TypedPath[In])(targetPaths: TypedPath[Out]*)(f: (In) => Out): TypedMappingWithSource[In, Out] = {
    implicit val inType: ValueType[In] = sourcePath.valueType
    // The implicit inType is in scope while the BoundVariable is built, and the delegated call
    // reads it back from source.valueType.
    val source = BoundVariable[In](sourcePath.path)
    fromFunction(source)(targetPaths: _*)(f)
  }

  def fromPartialFunction[In, Out: ValueType](source: BoundVariable[In])(targetPaths: TypedPath[Out]*)(pf: PartialFunction[In, Out]): TypedMappingWithSource[In, Out] = {
    implicit val inType: ValueType[In] = source.valueType
    TypedMappingWithSource(source, TypedMapping.fromPartialFunction(targetPaths)(pf))
  }

  def fromPartialFunction[In, Out: ValueType](sourcePath: TypedPath[In])(targetPaths: TypedPath[Out]*)(pf: PartialFunction[In, Out]): TypedMappingWithSource[In, Out] = {
    implicit val inType: ValueType[In] = sourcePath.valueType
    val source = BoundVariable[In](sourcePath.path)
    fromPartialFunction(source)(targetPaths: _*)(pf)
  }

  def identity[InOut](sourcePath: TypedPath[InOut])(targetPaths: TypedPath[InOut]*): TypedMappingWithSource[InOut, InOut] = {
    // The single type serves as both In and Out, so the source path's ValueType also meets the Out
    // bound of fromFunction.
    implicit val inOutType: ValueType[InOut] = sourcePath.valueType
    // The call is qualified because this method's own name, identity, would otherwise shadow
    // Predef.identity.
    fromFunction(sourcePath)(targetPaths: _*)(x => scala.Predef.identity(x))
  }
}
