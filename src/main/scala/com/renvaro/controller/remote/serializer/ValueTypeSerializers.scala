/*
 * Supplies implicit serializers for ValueType over each supported element type, each one as a
 * scalar and as a Seq. Every instance comes from the same polymorphic valueType expression, and
 * its declared type fixes which ValueType it serializes. Code that needs such a serializer finds
 * it by implicit search once this trait is mixed in.
 */
package com.renvaro.controller.remote.serializer

import com.renvaro.controller.common.informationmodel.structure.{Attachment, Path}
import com.renvaro.controller.common.informationmodel.variables.ValueType
import com.renvaro.controller.utils.serialization.Serializer
import com.renvaro.controller.utils.unsigned.{UByte, UInt, ULong, UShort}
import org.joda.time.{DateTime, Duration}

trait ValueTypeSerializers {
  // The self-type means this trait can only be mixed into something that is also a
  // CustomSerializers, whose members, such as valueType, are then in scope here.
  this: CustomSerializers =>

  /**
   * The explicit type on each val picks the type argument that valueType is built for, and lets
   * implicit search match it. Because these are vals, each instance is built once per mixing
   * object.
   */
  implicit val booleanValueType: Serializer[ValueType[Boolean]] = valueType
  implicit val byteValueType: Serializer[ValueType[Byte]] = valueType
  implicit val uByteValueType: Serializer[ValueType[UByte]] = valueType
  implicit val shortValueType: Serializer[ValueType[Short]] = valueType
  implicit val uShortValueType: Serializer[ValueType[UShort]] = valueType
  implicit val intValueType: Serializer[ValueType[Int]] = valueType
  implicit val uIntValueType: Serializer[ValueType[UInt]] = valueType
  implicit val longValueType: Serializer[ValueType[Long]] = valueType
  implicit val uLongValueType: Serializer[ValueType[ULong]] = valueType
  implicit val durationValueType: Serializer[ValueType[Duration]] = valueType
  implicit val dateTimeValueType: Serializer[ValueType[DateTime]] = valueType
  implicit val floatValueType: Serializer[ValueType[Float]] = valueType
  implicit val doubleValueType: Serializer[ValueType[Double]] = valueType
  implicit val decimalValueType: Serializer[ValueType[BigDecimal]] = valueType
  implicit val stringValueType: Serializer[ValueType[String]] = valueType
  implicit val pathValueType: Serializer[ValueType[Path]] = valueType
  implicit val attachmentValueType: Serializer[ValueType[Attachment]] = valueType

  /**
   * These mirror the scalar list above one for one: the same 17 element types, each wrapped in
   * Seq. Adding a type means adding it to both lists.
   */
  implicit val booleanSeqValueType: Serializer[ValueType[Seq[Boolean]]] = valueType
  implicit val byteSeqValueType: Serializer[ValueType[Seq[Byte]]] = valueType
  implicit val uByteSeqValueType: Serializer[ValueType[Seq[UByte]]] = valueType
  implicit val shortSeqValueType: Serializer[ValueType[Seq[Short]]] = valueType
  implicit val uShortSeqValueType: Serializer[ValueType[Seq[UShort]]] = valueType
  implicit val intSeqValueType: Serializer[ValueType[Seq[Int]]] = valueType
  implicit val uIntSeqValueType: Serializer[ValueType[Seq[UInt]]] = valueType
  implicit val longSeqValueType: Serializer[ValueType[Seq[Long]]] = valueType
  implicit val uLongSeqValueType: Serializer[ValueType[Seq[ULong]]] = valueType
  implicit val durationSeqValueType: Serializer[ValueType[Seq[Duration]]] = valueType
  implicit val dateTimeSeqValueType: Serializer[ValueType[Seq[DateTime]]] = valueType
  implicit val floatSeqValueType: Serializer[ValueType[Seq[Float]]] = valueType
  implicit val doubleSeqValueType: Serializer[ValueType[Seq[Double]]] = valueType
  implicit val decimalSeqValueType: Serializer[ValueType[Seq[BigDecimal]]] = valueType
  implicit val stringSeqValueType: Serializer[ValueType[Seq[String]]] = valueType
  implicit val pathSeqValueType: Serializer[ValueType[Seq[Path]]] = valueType
  implicit val attachmentSeqValueType: Serializer[ValueType[Seq[Attachment]]] = valueType

}
