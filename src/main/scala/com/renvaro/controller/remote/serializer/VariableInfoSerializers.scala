/*
 * Builds binary serializers for VariableInfo: one for each supported value type, one for a
 * sequence of each, and one that accepts any value type by dispatching on it. Each typed
 * serializer comes from varInfo, which writes the value type, then the metadata, then the value
 * into a ByteBuffer and reads them back in the same order. Its parts are implicits supplied by the
 * self-type traits. anyVarInfo puts an extra value-type tag ahead of the typed record, so the
 * reader can choose the typed serializer before it reads anything else. Sequence types are routed
 * a second time, by element type, through seqVarInfo.
 */
package com.renvaro.controller.remote.serializer

import java.nio.ByteBuffer

import com.renvaro.controller.common.informationmodel.messages.VariableInfo
import com.renvaro.controller.common.informationmodel.structure.{Attachment, Path}
import com.renvaro.controller.common.informationmodel.variables.SymbolList.Symbol
import com.renvaro.controller.common.informationmodel.variables.ValueType._
import com.renvaro.controller.common.informationmodel.variables._
import com.renvaro.controller.utils.serialization.Serializer
import com.renvaro.controller.utils.unsigned.{UByte, UInt, ULong, UShort}
import org.joda.time.{DateTime, Duration}

/**
 * Must be mixed in with every trait in the self type, since the vals below resolve their
 * value-type, metadata and value serializers from them.
 */
trait VariableInfoSerializers {
  ser: ValueTypeSerializers
    with MetadataSerializers
    with VariableValueSerializers
    with BasicIMSerializers
    with LabelledGenericSerializers
    with CustomSerializers =>

  /**
   * Combines three implicit part serializers into one. No framing is written between the parts, so
   * each reader simply continues from the buffer's current position, and the read order must match
   * the write order exactly.
   */
  def varInfo[A](
    implicit
    vtSer: Serializer[ValueType[A]],
    metaSer: Serializer[VariableMetadata[A]],
    valueSer: Serializer[VariableValue[A]]
  ): Serializer[VariableInfo[A]] = new Serializer[VariableInfo[A]] {
    override def serializeTo(value: VariableInfo[A], byteBuffer: ByteBuffer): Unit = {
      // The type comes first because deserializeFrom needs it to build the VariableInfo. It is
      // taken from the value itself rather than from a separate field.
      vtSer.serializeTo(value.value.valueType, byteBuffer)
      metaSer.serializeTo(value.metadata, byteBuffer)
      valueSer.serializeTo(value.value, byteBuffer)
    }

    override def deserializeFrom(byteBuffer: ByteBuffer): VariableInfo[A] = {
      // Reading this first mirrors the write order; reading metadata first would interpret the
      // type bytes as metadata.
      val valueType = vtSer.deserializeFrom(byteBuffer)
      // Named arguments are evaluated in call-site order, so metadata is read before value,
      // matching serializeTo.
      VariableInfo(
        metadata = metaSer.deserializeFrom(byteBuffer),
        value = valueSer.deserializeFrom(byteBuffer)
      )(valueType)
    }
  }

  /**
   * Each of these vals fixes A and lets the compiler fill in varInfo's three implicits. A missing
   * part serializer for a type therefore fails at compile time rather than at run time.
   */
  implicit val boolVarInfo: Serializer[VariableInfo[Boolean]] = varInfo

  implicit val byteVarInfo: Serializer[VariableInfo[Byte]] = varInfo

  implicit val uByteVarInfo: Serializer[VariableInfo[UByte]] = varInfo

  implicit val shortVarInfo: Serializer[VariableInfo[Short]] = varInfo

  implicit val uShortVarInfo: Serializer[VariableInfo[UShort]] = varInfo

  implicit val intVarInfo: Serializer[VariableInfo[Int]] = varInfo

  implicit val uIntVarInfo: Serializer[VariableInfo[UInt]] = varInfo

  implicit val longVarInfo: Serializer[VariableInfo[Long]] = varInfo

  implicit val uLongVarInfo: Serializer[VariableInfo[ULong]] = varInfo

  implicit val durationVarInfo: Serializer[VariableInfo[Duration]] = varInfo

  implicit val dateTimeVarInfo: Serializer[VariableInfo[DateTime]] = varInfo

  implicit val floatVarInfo: Serializer[VariableInfo[Float]] = varInfo

  implicit val doubleVarInfo: Serializer[VariableInfo[Double]] = varInfo

  implicit val decimalVarInfo: Serializer[VariableInfo[BigDecimal]] = varInfo

  implicit val stringVarInfo: Serializer[VariableInfo[String]] = varInfo

  implicit val pathVarInfo: Serializer[VariableInfo[Path]] = varInfo

  implicit val attachVarInfo: Serializer[VariableInfo[Attachment]] = varInfo

  /**
   * The Symbol serializer serves every SymbolListValueType in the dispatchers below, whatever the
   * list's type parameter.
   */
  implicit val symVInf: Serializer[VariableInfo[Symbol]] = varInfo

  /**
   * These sequence vals follow the same pattern with A set to Seq of the element type, so the part
   * serializers must exist for the Seq types as well.
   */
  implicit val boolSeqVarInfo: Serializer[VariableInfo[Seq[Boolean]]] = varInfo

  implicit val byteSeqVarInfo: Serializer[VariableInfo[Seq[Byte]]] = varInfo

  implicit val uByteSeqVarInfo: Serializer[VariableInfo[Seq[UByte]]] = varInfo

  implicit val shortSeqVarInfo: Serializer[VariableInfo[Seq[Short]]] = varInfo

  implicit val uShortSeqVarInfo: Serializer[VariableInfo[Seq[UShort]]] = varInfo

  implicit val intSeqVarInfo: Serializer[VariableInfo[Seq[Int]]] = varInfo

  implicit val uIntSeqVarInfo: Serializer[VariableInfo[Seq[UInt]]] = varInfo

  implicit val longSeqVarInfo: Serializer[VariableInfo[Seq[Long]]] = varInfo

  implicit val uLongSeqVarInfo: Serializer[VariableInfo[Seq[ULong]]] = varInfo

  implicit val durationSeqVarInfo: Serializer[VariableInfo[Seq[Duration]]] = varInfo

  implicit val dateTimeSeqVarInfo: Serializer[VariableInfo[Seq[DateTime]]] = varInfo

  implicit val floatSeqVarInfo: Serializer[VariableInfo[Seq[Float]]] = varInfo

  implicit val doubleSeqVarInfo: Serializer[VariableInfo[Seq[Double]]] = varInfo

  implicit val decimalSeqVarInfo: Serializer[VariableInfo[Seq[BigDecimal]]] = varInfo

  implicit val stringSeqVarInfo: Serializer[VariableInfo[Seq[String]]] = varInfo

  implicit val pathSeqVarInfo: Serializer[VariableInfo[Seq[Path]]] = varInfo

  implicit val attachSeqVarInfo: Serializer[VariableInfo[Seq[Attachment]]] = varInfo

  implicit val symSeqVInf: Serializer[VariableInfo[Seq[Symbol]]] = varInfo

  /**
   * Returns the sequence serializer that matches the element type, cast to a wildcard Seq so that
   * every branch has one type. An element type that is not listed, such as another SeqValueType,
   * throws a MatchError.
   */
  private implicit def seqVarInfo(
    implicit
    svt: SeqValueType[_]
  ): Serializer[VariableInfo[Seq[_]]] = (svt.elementType match {
    case DoubleValueType => doubleSeqVarInfo
    case FloatValueType => floatSeqVarInfo
    case IntValueType => intSeqVarInfo
    case StringValueType => stringSeqVarInfo
    case LongValueType => longSeqVarInfo
    case DurationValueType => durationSeqVarInfo
    case BooleanValueType => boolSeqVarInfo
    case ByteValueType => byteSeqVarInfo
    case UByteValueType => uByteSeqVarInfo
    case ShortValueType => shortSeqVarInfo
    case UShortValueType => uShortSeqVarInfo
    case UIntValueType => uIntSeqVarInfo
    case ULongValueType => uLongSeqVarInfo
    case DateTimeValueType => dateTimeSeqVarInfo
    case DecimalValueType => decimalSeqVarInfo
    case PathValueType => pathSeqVarInfo
    case AttachmentValueType => attachSeqVarInfo
    // Every symbol-list element type maps to the single Symbol sequence serializer.
    case sl: SymbolListValueType[_] => symSeqVInf
  }).asInstanceOf[Serializer[VariableInfo[Seq[_]]]]

  /**
   * Serializer for variables whose type is known only at run time. Both directions pick a typed
   * serializer from the value type, so every value type handled here needs a case in both matches.
   */
  implicit val anyVarInfo: Serializer[VariableInfo[Any]] = new Serializer[VariableInfo[Any]] {

    override def serializeTo(value: VariableInfo[Any], byteBuffer: ByteBuffer): Unit = {
      // This tag serves only for dispatch, because the typed serializer writes the value type
      // again. For example, a Double variable is stored as the anyVT tag, then the Double value
      // type, then metadata, then value.
      anyVT.serializeTo(value.value.valueType, byteBuffer)
      (value.value.valueType: ValueType[_]) match {
        // These casts are unchecked because of erasure. Each one is correct only if the value's
        // runtime type agrees with its valueType.
        case DoubleValueType => doubleVarInfo.serializeTo(value.asInstanceOf[VariableInfo[Double]], byteBuffer)
        case FloatValueType => floatVarInfo.serializeTo(value.asInstanceOf[VariableInfo[Float]], byteBuffer)
        case IntValueType => intVarInfo.serializeTo(value.asInstanceOf[VariableInfo[Int]], byteBuffer)
        case StringValueType => stringVarInfo.serializeTo(value.asInstanceOf[VariableInfo[String]], byteBuffer)
        case LongValueType => longVarInfo.serializeTo(value.asInstanceOf[VariableInfo[Long]], byteBuffer)
        case DurationValueType => durationVarInfo.serializeTo(value.asInstanceOf[VariableInfo[Duration]], byteBuffer)
        case BooleanValueType => boolVarInfo.serializeTo(value.asInstanceOf[VariableInfo[Boolean]], byteBuffer)
        case ByteValueType => byteVarInfo.serializeTo(value.asInstanceOf[VariableInfo[Byte]], byteBuffer)
        case UByteValueType => uByteVarInfo.serializeTo(value.asInstanceOf[VariableInfo[UByte]], byteBuffer)
        case ShortValueType => shortVarInfo.serializeTo(value.asInstanceOf[VariableInfo[Short]], byteBuffer)
        case UShortValueType => uShortVarInfo.serializeTo(value.asInstanceOf[VariableInfo[UShort]], byteBuffer)
        case UIntValueType => uIntVarInfo.serializeTo(value.asInstanceOf[VariableInfo[UInt]], byteBuffer)
        case ULongValueType => uLongVarInfo.serializeTo(value.asInstanceOf[VariableInfo[ULong]], byteBuffer)
        case DateTimeValueType => dateTimeVarInfo.serializeTo(value.asInstanceOf[VariableInfo[DateTime]], byteBuffer)
        case DecimalValueType => decimalVarInfo.serializeTo(value.asInstanceOf[VariableInfo[BigDecimal]], byteBuffer)
        case PathValueType => pathVarInfo.serializeTo(value.asInstanceOf[VariableInfo[Path]], byteBuffer)
        case AttachmentValueType => attachVarInfo.serializeTo(value.asInstanceOf[VariableInfo[Attachment]], byteBuffer)
        case sl: SymbolListValueType[_] => symVInf.serializeTo(value.asInstanceOf[VariableInfo[Symbol]], byteBuffer)
        // Sequences are dispatched once more by element type. For example, a SeqValueType of Int
        // ends up in intSeqVarInfo.
        case svt: SeqValueType[_] =>
          seqVarInfo(svt).serializeTo(value.asInstanceOf[VariableInfo[Seq[_]]], byteBuffer)
      }
    }

    // Consumes the anyVT tag and selects the typed reader, which then reads its own copy of the
    // value type, the metadata and the value.
    override def deserializeFrom(byteBuffer: ByteBuffer): VariableInfo[Any] = {
      (anyVT.deserializeFrom(byteBuffer) match {
        case DoubleValueType => doubleVarInfo.deserializeFrom(byteBuffer)
        case FloatValueType => floatVarInfo.deserializeFrom(byteBuffer)
        case IntValueType => intVarInfo.deserializeFrom(byteBuffer)
        case StringValueType => stringVarInfo.deserializeFrom(byteBuffer)
        case LongValueType => longVarInfo.deserializeFrom(byteBuffer)
        case DurationValueType => durationVarInfo.deserializeFrom(byteBuffer)
        case BooleanValueType => boolVarInfo.deserializeFrom(byteBuffer)
        case ByteValueType => byteVarInfo.deserializeFrom(byteBuffer)
        case UByteValueType => uByteVarInfo.deserializeFrom(byteBuffer)
        case ShortValueType => shortVarInfo.deserializeFrom(byteBuffer)
        case UShortValueType => uShortVarInfo.deserializeFrom(byteBuffer)
        case UIntValueType => uIntVarInfo.deserializeFrom(byteBuffer)
        case ULongValueType => uLongVarInfo.deserializeFrom(byteBuffer)
        case DateTimeValueType => dateTimeVarInfo.deserializeFrom(byteBuffer)
        case DecimalValueType => decimalVarInfo.deserializeFrom(byteBuffer)
        case PathValueType => pathVarInfo.deserializeFrom(byteBuffer)
        case AttachmentValueType => attachVarInfo.deserializeFrom(byteBuffer)
        case sl: SymbolListValueType[_] => symVInf.deserializeFrom(byteBuffer)
        // Uses the SeqValueType just read to select the element-specific reader, just as
        // serializeTo does.
        case svt: SeqValueType[_] => seqVarInfo(svt).deserializeFrom(byteBuffer)
      }).asInstanceOf[VariableInfo[Any]]
    }
  }

}
