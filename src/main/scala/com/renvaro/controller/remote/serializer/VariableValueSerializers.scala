/*
 * Builds binary serializers for VariableValue records, with one implicit instance for each
 * supported scalar type and each Seq element type, so callers can obtain them through implicit
 * lookup. A single factory, vaValueSer, pairs a serializer for the payload with a serializer for
 * its ValueType. It writes the record's six fields to a java.nio.ByteBuffer in one fixed order and
 * reads them back in that same order. The quality, limit and subject-id serializers, and the
 * ValueType serializers, come from the traits named in the self-type, so this trait only works
 * when mixed into a class that has all of them.
 */
package com.renvaro.controller.remote.serializer

import com.renvaro.controller.common.informationmodel.variables.{ValueType, VariableValue}
import com.renvaro.controller.common.informationmodel.variables.SymbolList.Symbol
import com.renvaro.controller.utils.serialization.Serializer
import com.renvaro.controller.utils.unsigned.{UByte, UInt, ULong, UShort}
import com.renvaro.controller.common.informationmodel.symbollists.Quality
import org.joda.time.{DateTime, Duration}

/**
 * The self-type gives access to qser, limitSer, subjectID, path, attachSer, symbol, valueType and
 * the ...ValueType serializers without inheriting them, so a concrete class must mix in all four
 * traits.
 */
trait VariableValueSerializers {
  self: ValueTypeSerializers with BasicIMSerializers with LabelledGenericSerializers with CustomSerializers =>
  /**
   * The record is a plain concatenation with no tags or lengths of its own, so any framing comes
   * from the individual serializers. A reader must therefore use the same valueSer and vtSer pair
   * that wrote the bytes, or every later field is read from the wrong offset.
   */
  protected[serializer] def vaValueSer[T](valueSer: Serializer[T], vtSer: Serializer[ValueType[T]]): Serializer[VariableValue[T]] = new Serializer[VariableValue[T]] {
    override def serializeTo(value: VariableValue[T], byteBuffer: java.nio.ByteBuffer): Unit = {
      // The write order here must match the read order in deserializeFrom, because moving one line
      // shifts every field after it. For a VariableValue[Int], the Int comes first, followed by
      // the timestamp written by Serializer.dateTime.
      valueSer.serializeTo(value.value, byteBuffer)
      Serializer.dateTime.serializeTo(value.timestamp, byteBuffer)
      qser.serializeTo(value.quality, byteBuffer)
      limitSer.serializeTo(value.limit, byteBuffer)
      vtSer.serializeTo(value.valueType, byteBuffer)
      subjectID.serializeTo(value.subjectId, byteBuffer)
    }

    // Scala evaluates named arguments in the order they are written at the call site, not in the
    // order of VariableValue's parameters. This argument list therefore fixes the read sequence
    // and must stay in step with serializeTo.
    override def deserializeFrom(byteBuffer: java.nio.ByteBuffer): VariableValue[T] = VariableValue(
      value = valueSer.deserializeFrom(byteBuffer),
      timestamp = Serializer.dateTime.deserializeFrom(byteBuffer),
      quality = qser.deserializeFrom(byteBuffer).asInstanceOf[Quality.Symbol],
      limit = limitSer.deserializeFrom(byteBuffer),
      valueType = vtSer.deserializeFrom(byteBuffer),
      subjectId = subjectID.deserializeFrom(byteBuffer)
    )
  }

  /**
   * Each instance is built once, when the trait is initialized, and reads its element and
   * ValueType serializers at that moment. Those members must already hold their serializers when
   * this trait's body runs.
   */
  implicit val boolVarValue: Serializer[VariableValue[Boolean]] = vaValueSer(Serializer.boolean, booleanValueType)
  implicit val byteVarValue: Serializer[VariableValue[Byte]] = vaValueSer(Serializer.byte, byteValueType)
  implicit val uByteVarValue: Serializer[VariableValue[UByte]] = vaValueSer(Serializer.ubyte, uByteValueType)
  implicit val shortVarValue: Serializer[VariableValue[Short]] = vaValueSer(Serializer.short, shortValueType)
  implicit val uShortVarValue: Serializer[VariableValue[UShort]] = vaValueSer(Serializer.ushort, uShortValueType)
  implicit val intVarValue: Serializer[VariableValue[Int]] = vaValueSer(Serializer.int, intValueType)
  implicit val uIntVarValue: Serializer[VariableValue[UInt]] = vaValueSer(Serializer.uint, uIntValueType)
  implicit val longVarValue: Serializer[VariableValue[Long]] = vaValueSer(Serializer.long, longValueType)
  implicit val uLongVarValue: Serializer[VariableValue[ULong]] = vaValueSer(Serializer.ulong, uLongValueType)
  implicit val durationVarValue: Serializer[VariableValue[Duration]] = vaValueSer(Serializer.duration, durationValueType)
  implicit val dateTimeVarValue: Serializer[VariableValue[DateTime]] = vaValueSer(Serializer.dateTime, dateTimeValueType)
  implicit val floatVarValue: Serializer[VariableValue[Float]] = vaValueSer(Serializer.float, floatValueType)
  implicit val doubleVarValue: Serializer[VariableValue[Double]] = vaValueSer(Serializer.double, doubleValueType)
  implicit val decimalVarValue: Serializer[VariableValue[BigDecimal]] = vaValueSer(Serializer.bigDecimal, decimalValueType)
  implicit val StringVarValue: Serializer[VariableValue[String]] = vaValueSer(Serializer.string, stringValueType)
  /**
   * Path, Attachment and Symbol payloads use the path, attachSer and symbol serializers from the
   * mixed-in traits rather than the built-ins on Serializer.
   */
  implicit val PathVarValue: Serializer[VariableValue[com.renvaro.controller.common.informationmodel.structure.Path]] = vaValueSer(path, pathValueType)
  implicit val AttachmentVarValue: Serializer[VariableValue[com.renvaro.controller.common.informationmodel.structure.Attachment]] = vaValueSer(attachSer, attachmentValueType)
  implicit val SymbolVarValue: Serializer[VariableValue[Symbol]] = vaValueSer(symbol, valueType)

  /**
   * Serializer.collection receives its element serializer through implicitly, so each Seq instance
   * needs an implicit Serializer for its element type in scope here. How the element count is
   * encoded is left to Serializer.collection.
   */
  implicit val boolSeqVarValue: Serializer[VariableValue[Seq[Boolean]]] = vaValueSer(Serializer.collection[Boolean, Seq](implicitly), booleanSeqValueType)
  implicit val byteSeqVarValue: Serializer[VariableValue[Seq[Byte]]] = vaValueSer(Serializer.collection[Byte, Seq](implicitly), byteSeqValueType)
  implicit val uByteSeqVarValue: Serializer[VariableValue[Seq[UByte]]] = vaValueSer(Serializer.collection[UByte, Seq](implicitly), uByteSeqValueType)
  implicit val shortSeqVarValue: Serializer[VariableValue[Seq[Short]]] = vaValueSer(Serializer.collection[Short, Seq](implicitly), shortSeqValueType)
  implicit val uShortSeqVarValue: Serializer[VariableValue[Seq[UShort]]] = vaValueSer(Serializer.collection[UShort, Seq](implicitly), uShortSeqValueType)
  implicit val intSeqVarValue: Serializer[VariableValue[Seq[Int]]] = vaValueSer(Serializer.collection[Int, Seq](implicitly), intSeqValueType)
  implicit val uIntSeqVarValue: Serializer[VariableValue[Seq[UInt]]] = vaValueSer(Serializer.collection[UInt, Seq](implicitly), uIntSeqValueType)
  implicit val longSeqVarValue: Serializer[VariableValue[Seq[Long]]] = vaValueSer(Serializer.collection[Long, Seq](implicitly), longSeqValueType)
  implicit val uLongSeqVarValue: Serializer[VariableValue[Seq[ULong]]] = vaValueSer(Serializer.collection[ULong, Seq](implicitly), uLongSeqValueType)
  implicit val durationSeqVarValue: Serializer[VariableValue[Seq[Duration]]] = vaValueSer(Serializer.collection[Duration, Seq](implicitly), durationSeqValueType)
  implicit val dateTimeSeqVarValue: Serializer[VariableValue[Seq[DateTime]]] = vaValueSer(Serializer.collection[DateTime, Seq](implicitly), dateTimeSeqValueType)
  implicit val floatSeqVarValue: Serializer[VariableValue[Seq[Float]]] = vaValueSer(Serializer.collection[Float, Seq](implicitly), floatSeqValueType)
  implicit val doubleSeqVarValue: Serializer[VariableValue[Seq[Double]]] = vaValueSer(Serializer.collection[Double, Seq](implicitly), doubleSeqValueType)
  implicit val decimalSeqVarValue: Serializer[VariableValue[Seq[BigDecimal]]] = vaValueSer(Serializer.collection[BigDecimal, Seq](implicitly), decimalSeqValueType)
  implicit val StringSeqVarValue: Serializer[VariableValue[Seq[String]]] = vaValueSer(Serializer.collection[String, Seq](implicitly), stringSeqValueType)
  implicit val PathSeqVarValue: Serializer[VariableValue[Seq[com.renvaro.controller.common.informationmodel.structure.Path]]] = vaValueSer(Serializer.collection[com.renvaro.controller.common.informationmodel.structure.Path, Seq](implicitly), pathSeqValueType)
  implicit val AttachmentSeqVarValue: Serializer[VariableValue[Seq[com.renvaro.controller.common.informationmodel.structure.Attachment]]] = vaValueSer(Serializer.collection[com.renvaro.controller.common.informationmodel.structure.Attachment, Seq](implicitly), attachmentSeqValueType)
  implicit val SymbolSeqVarValue: Serializer[VariableValue[Seq[Symbol]]] = vaValueSer(Serializer.collection[Symbol, Seq](implicitly), valueType)

}
