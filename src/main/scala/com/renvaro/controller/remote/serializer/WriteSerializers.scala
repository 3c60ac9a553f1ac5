/*
 * Encodes and decodes Write messages whose payload may be any supported value type, or a sequence
 * of one. One serializer is derived generically for each concrete payload type and for each
 * sequence of it. The writeAny serializer dispatches among them: it puts the value type on the
 * wire as a tag and uses that tag to choose the typed serializer. Decoding reads the tag first and
 * makes the same choice, so both directions must keep the same tag-then-body order. Sequence
 * payloads are routed by their element type through seqWriteSer.
 */
package com.renvaro.controller.remote.serializer

import java.nio.ByteBuffer

import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.informationmodel.structure._
import com.renvaro.controller.common.informationmodel.variables.ValueType.{BooleanValueType, UIntValueType, ULongValueType, UByteValueType, _}
import com.renvaro.controller.common.informationmodel.variables._
import com.renvaro.controller.utils.serialization.Serializer
import com.renvaro.controller.utils.serialization.Serializer.Generic.{hCons, hNil}
import com.renvaro.controller.utils.unsigned.{UByte, UInt, ULong, UShort}
import org.joda.time.{DateTime, Duration}

/**
 * Holds no state besides the derived serializer vals, and its anonymous dispatcher only reads them
 * when it is called.
 */
trait WriteSerializers {
  // The self-type means this trait can only be mixed into a class that also mixes in these four
  // traits, and it may use their members, such as anyVT, without defining them.
  _: ShapelessAkkaSerializer with CustomSerializers with VariableValueSerializers with LabelledGenericSerializers =>

  /**
   * Each val relies on its declared type alone to tell Serializer.Generic.generic which Write
   * shape to derive for, so changing a type argument silently changes the encoding of that payload
   * type.
   */
  implicit val writeBool: Serializer[Write[Boolean]] = Serializer.Generic.generic
  implicit val writeByte: Serializer[Write[Byte]] = Serializer.Generic.generic
  implicit val writeUByte: Serializer[Write[UByte]] = Serializer.Generic.generic
  implicit val writeShort: Serializer[Write[Short]] = Serializer.Generic.generic
  implicit val writeUShort: Serializer[Write[UShort]] = Serializer.Generic.generic
  implicit val writeInt: Serializer[Write[Int]] = Serializer.Generic.generic
  implicit val writeUInt: Serializer[Write[UInt]] = Serializer.Generic.generic
  implicit val writeLong: Serializer[Write[Long]] = Serializer.Generic.generic
  implicit val writeULong: Serializer[Write[ULong]] = Serializer.Generic.generic
  implicit val writeDuration: Serializer[Write[Duration]] = Serializer.Generic.generic
  implicit val writeDateTime: Serializer[Write[DateTime]] = Serializer.Generic.generic
  implicit val writeFloat: Serializer[Write[Float]] = Serializer.Generic.generic
  implicit val writeDouble: Serializer[Write[Double]] = Serializer.Generic.generic
  implicit val writeDecimal: Serializer[Write[BigDecimal]] = Serializer.Generic.generic
  implicit val writeString: Serializer[Write[String]] = Serializer.Generic.generic
  /**
   * Path and Attachment payloads get their own derived serializers in the same way as the
   * primitive and time types above.
   */
  implicit val writePath: Serializer[Write[Path]] = Serializer.Generic.generic
  implicit val writeAttachment: Serializer[Write[Attachment]] = Serializer.Generic.generic
  /**
   * The type projection SymbolList#Symbol lets this single instance cover symbols from any
   * SymbolList, whichever list they belong to.
   */
  implicit val writeSymbol: Serializer[Write[SymbolList#Symbol]] = Serializer.Generic.generic
  /**
   * The sequence serializers mirror the scalar list one to one, and seqWriteSer chooses among them
   * at runtime from an element ValueType.
   */
  implicit val writeSeqBool: Serializer[Write[Seq[Boolean]]] = Serializer.Generic.generic
  implicit val writeSeqByte: Serializer[Write[Seq[Byte]]] = Serializer.Generic.generic
  implicit val writeSeqUByte: Serializer[Write[Seq[UByte]]] = Serializer.Generic.generic
  implicit val writeSeqShort: Serializer[Write[Seq[Short]]] = Serializer.Generic.generic
  implicit val writeSeqUShort: Serializer[Write[Seq[UShort]]] = Serializer.Generic.generic
  implicit val writeSeqInt: Serializer[Write[Seq[Int]]] = Serializer.Generic.generic
  implicit val writeSeqUInt: Serializer[Write[Seq[UInt]]] = Serializer.Generic.generic
  implicit val writeSeqLong: Serializer[Write[Seq[Long]]] = Serializer.Generic.generic
  implicit val writeSeqULong: Serializer[Write[Seq[ULong]]] = Serializer.Generic.generic
  implicit val writeSeqDuration: Serializer[Write[Seq[Duration]]] = Serializer.Generic.generic
  implicit val writeSeqDateTime: Serializer[Write[Seq[DateTime]]] = Serializer.Generic.generic
  implicit val writeSeqFloat: Serializer[Write[Seq[Float]]] = Serializer.Generic.generic
  implicit val writeSeqDouble: Serializer[Write[Seq[Double]]] = Serializer.Generic.generic
  implicit val writeSeqDecimal: Serializer[Write[Seq[BigDecimal]]] = Serializer.Generic.generic
  implicit val writeSeqString: Serializer[Write[Seq[String]]] = Serializer.Generic.generic
  implicit val writeSeqPath: Serializer[Write[Seq[Path]]] = Serializer.Generic.generic
  implicit val writeSeqAttachment: Serializer[Write[Seq[Attachment]]] = Serializer.Generic.generic
  implicit val writeSeqSym: Serializer[Write[Seq[SymbolList#Symbol]]] = Serializer.Generic.generic

  // Picks the serializer for a sequence write from the type of its elements
  def seqWriteSer(elemVt: ValueType[_]): Serializer[Write[Seq[_]]] = {
    // The match has no default case, so an element type not listed here throws a MatchError; that
    // includes a SeqValueType, so a sequence of sequences is not handled.
    elemVt match {
      // The cast only changes the static type and checks no element, so a caller that passes an
      // element type other than the sequence's real one fails later inside the typed serializer.
      case BooleanValueType => writeSeqBool.asInstanceOf[Serializer[Write[Seq[_]]]]
      case ByteValueType => writeSeqByte.asInstanceOf[Serializer[Write[Seq[_]]]]
      case UByteValueType => writeSeqUByte.asInstanceOf[Serializer[Write[Seq[_]]]]
      case ShortValueType => writeSeqShort.asInstanceOf[Serializer[Write[Seq[_]]]]
      case UShortValueType => writeSeqUShort.asInstanceOf[Serializer[Write[Seq[_]]]]
      case IntValueType => writeSeqInt.asInstanceOf[Serializer[Write[Seq[_]]]]
      case UIntValueType => writeSeqUInt.asInstanceOf[Serializer[Write[Seq[_]]]]
      case LongValueType => writeSeqLong.asInstanceOf[Serializer[Write[Seq[_]]]]
      case ULongValueType => writeSeqULong.asInstanceOf[Serializer[Write[Seq[_]]]]
      case DurationValueType => writeSeqDuration.asInstanceOf[Serializer[Write[Seq[_]]]]
      case DateTimeValueType => writeSeqDateTime.asInstanceOf[Serializer[Write[Seq[_]]]]
      case FloatValueType => writeSeqFloat.asInstanceOf[Serializer[Write[Seq[_]]]]
      case DoubleValueType => writeSeqDouble.asInstanceOf[Serializer[Write[Seq[_]]]]
      case DecimalValueType => writeSeqDecimal.asInstanceOf[Serializer[Write[Seq[_]]]]
      case StringValueType => writeSeqString.asInstanceOf[Serializer[Write[Seq[_]]]]
      case PathValueType => writeSeqPath.asInstanceOf[Serializer[Write[Seq[_]]]]
      case AttachmentValueType => writeSeqAttachment.asInstanceOf[Serializer[Write[Seq[_]]]]
      // Matches a SymbolListValueType whatever its type parameter, and every such type shares
      // writeSeqSym.
      case _: SymbolListValueType[_] => writeSeqSym.asInstanceOf[Serializer[Write[Seq[_]]]]
    }
  }

  // Writes the value type first, then the write with the serializer for that type
  implicit val writeAny: Serializer[Write[_]] = new Serializer[Write[_]] {

    // The payload is written after the tag, by the serializer picked from the value type that the
    // Write itself carries.
    override def serializeTo(value: Write[_], byteBuffer: ByteBuffer): Unit = {
      // The tag comes from the wrapped value's valueType rather than from the static type of the
      // Write, which is erased here.
      val vt = value.value.valueType
      // The tag must go out before the body because deserializeFrom reads it first to decide how
      // to parse the rest of the buffer.
      anyVT.serializeTo(vt, byteBuffer)
      // Each branch casts the Write to the payload type that its tag implies, so the value's real
      // type and its valueType must agree or the typed serializer will fail.
      vt match {
        case BooleanValueType => writeBool.serializeTo(value.asInstanceOf[Write[Boolean]], byteBuffer)
        case ByteValueType => writeByte.serializeTo(value.asInstanceOf[Write[Byte]], byteBuffer)
        case UByteValueType => writeUByte.serializeTo(value.asInstanceOf[Write[UByte]], byteBuffer)
        case ShortValueType => writeShort.serializeTo(value.asInstanceOf[Write[Short]], byteBuffer)
        case UShortValueType => writeUShort.serializeTo(value.asInstanceOf[Write[UShort]], byteBuffer)
        case IntValueType => writeInt.serializeTo(value.asInstanceOf[Write[Int]], byteBuffer)
        case UIntValueType => writeUInt.serializeTo(value.asInstanceOf[Write[UInt]], byteBuffer)
        case LongValueType => writeLong.serializeTo(value.asInstanceOf[Write[Long]], byteBuffer)
        case ULongValueType => writeULong.serializeTo(value.asInstanceOf[Write[ULong]], byteBuffer)
        case DurationValueType => writeDuration.serializeTo(value.asInstanceOf[Write[Duration]], byteBuffer)
        case DateTimeValueType => writeDateTime.serializeTo(value.asInstanceOf[Write[DateTime]], byteBuffer)
        case FloatValueType => writeFloat.serializeTo(value.asInstanceOf[Write[Float]], byteBuffer)
        case DoubleValueType => writeDouble.serializeTo(value.asInstanceOf[Write[Double]], byteBuffer)
        case DecimalValueType => writeDecimal.serializeTo(value.asInstanceOf[Write[BigDecimal]], byteBuffer)
        case StringValueType => writeString.serializeTo(value.asInstanceOf[Write[String]], byteBuffer)
        case PathValueType => writePath.serializeTo(value.asInstanceOf[Write[Path]], byteBuffer)
        case AttachmentValueType => writeAttachment.serializeTo(value.asInstanceOf[Write[Attachment]], byteBuffer)
        case _: SymbolListValueType[_] => writeSymbol.serializeTo(value.asInstanceOf[Write[SymbolList#Symbol]], byteBuffer)
        // A sequence is resolved through its element type; for example a SeqValueType whose
        // elementType is IntValueType selects writeSeqInt.
        case svt: SeqValueType[_] => seqWriteSer(svt.elementType).serializeTo(value.asInstanceOf[Write[Seq[_]]], byteBuffer)
      }
    }

    // Mirrors serializeTo: it consumes the tag written by anyVT, then lets the matching typed
    // serializer read the remaining bytes, and it returns the Write with its payload type known
    // only at runtime.
    override def deserializeFrom(byteBuffer: ByteBuffer): Write[_] = {
      val vt = anyVT.deserializeFrom(byteBuffer)
      // An unlisted value type throws a MatchError, and by then the tag bytes have already been
      // consumed from the buffer.
      vt match {
        case BooleanValueType => writeBool.deserializeFrom(byteBuffer)
        case ByteValueType => writeByte.deserializeFrom(byteBuffer)
        case UByteValueType => writeUByte.deserializeFrom(byteBuffer)
        case ShortValueType => writeShort.deserializeFrom(byteBuffer)
        case UShortValueType => writeUShort.deserializeFrom(byteBuffer)
        case IntValueType => writeInt.deserializeFrom(byteBuffer)
        case UIntValueType => writeUInt.deserializeFrom(byteBuffer)
        case LongValueType => writeLong.deserializeFrom(byteBuffer)
        case ULongValueType => writeULong.deserializeFrom(byteBuffer)
        case DurationValueType => writeDuration.deserializeFrom(byteBuffer)
        case DateTimeValueType => writeDateTime.deserializeFrom(byteBuffer)
        case FloatValueType => writeFloat.deserializeFrom(byteBuffer)
        case DoubleValueType => writeDouble.deserializeFrom(byteBuffer)
        case DecimalValueType => writeDecimal.deserializeFrom(byteBuffer)
        case StringValueType => writeString.deserializeFrom(byteBuffer)
        case PathValueType => writePath.deserializeFrom(byteBuffer)
        case AttachmentValueType => writeAttachment.deserializeFrom(byteBuffer)
        case _: SymbolListValueType[_] => writeSymbol.deserializeFrom(byteBuffer)
        // For sequences, decoding relies on anyVT restoring the elementType inside the tag, so
        // that seqWriteSer picks the same serializer that encoded the body.
        case svt: SeqValueType[_] => seqWriteSer(svt.elementType).deserializeFrom(byteBuffer)
      }
    }
  }
}
