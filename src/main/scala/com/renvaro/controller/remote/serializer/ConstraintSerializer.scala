/*
 * Encodes constraints into a ByteBuffer and decodes them back, as a one-byte constraint tag
 * followed by a payload that depends on the tag. Value ranges add a second tag byte naming the
 * element ordering, then the range's min and max written by that element type's serializer. OneOf
 * and string-length constraints pass their payload to oneOfSer and stringLengthSer, while Void,
 * Anything and the internal model version constraint are written as the tag alone. Writing and
 * reading dispatch on the same id tables in the companion object, so each serializeTo branch and
 * its deserializeFrom branch must write and read bytes in the same order.
 */
package com.renvaro.controller.remote.serializer

import java.nio.ByteBuffer

import com.renvaro.controller.utils.unsigned.{UInt, ULong, UByte, UShort}
import com.renvaro.controller.common.informationmodel.internalmodel.InternalModelType
import com.renvaro.controller.common.informationmodel.variables.ValueType
import com.renvaro.controller.remote.serializer.ConstraintSerializer.{InternalMVConstraintId, OneOfId, VoidId, AnythingId, StringLengthId, NvrId, DvrId, DecimalOrderingId, ULongOrderingId, UIntOrderingId, UShortOrderingId, UByteOrderingId, ByteOrderingId, ShortOrderingId, LongOrderingId, IntOrderingId, DurationOrderingId, FloatOrderingId, DoubleOrderingId}
import com.renvaro.controller.utils.constraint._
import com.renvaro.controller.utils.logging.Logging
import com.renvaro.controller.utils.math.NumericWithInfiniteGuardValue
import com.renvaro.controller.utils.serialization.Serializer
import com.renvaro.controller.utils.time._
import org.joda.time.Duration

import scala.math.Ordering.{BigDecimalOrdering, ByteOrdering, DoubleOrdering, FloatOrdering, IntOrdering, LongOrdering, ShortOrdering}

/**
 * Serializer of all [[Constraint]] types
 */
trait ConstraintSerializer {
  // The self-type makes the mixing class also be LabelledGenericSerializers with Logging, which is
  // where the logger used by logError comes from.
  this : LabelledGenericSerializers with Logging ⇒

  /**
   * Builds a range serializer from an element serializer. The payload is min then max, with no
   * length or tag, so reading must consume them in the same order. The ordering is not written: on
   * read the range is rebuilt with the implicit ordering resolved where this method is
   * instantiated, which is why each typed val below fixes its own.
   */
  private def defaultVRSer[A](implicit ordering : Ordering[A], valueSerializer : Serializer[A]) : Serializer[DefaultValueRange[A]] =
    new Serializer[DefaultValueRange[A]] {
      @inline
      def serializeTo(value : DefaultValueRange[A], byteBuffer : ByteBuffer) = {
        valueSerializer.serializeTo(value.min, byteBuffer)
        valueSerializer.serializeTo(value.max, byteBuffer)
      }

      @inline
      def deserializeFrom(byteBuffer : ByteBuffer) : DefaultValueRange[A] = {
        val min = valueSerializer.deserializeFrom(byteBuffer)
        val max = valueSerializer.deserializeFrom(byteBuffer)
        new DefaultValueRange[A](min, max)(ordering)
      }
    }

  /**
   * Supplies the ordering for the Duration range serializers below. Trait vals initialize from top
   * to bottom, so this must stay above durationDVRSer and durationNVRSer; if it were moved below
   * them, they would capture a null ordering.
   */
  private implicit val DurationOrdering : Ordering[Duration] = ValueType.DurationValueType.numeric
  /**
   * One concrete serializer per supported element type, each fixing the element serializer and the
   * ordering that deserialized ranges will carry; the tagged dispatcher below chooses among them
   * by ordering id.
   */
  private implicit val byteDVRSer : Serializer[DefaultValueRange[Byte]] = defaultVRSer
  private implicit val shortDVRSer : Serializer[DefaultValueRange[Short]] = defaultVRSer
  private implicit val intDVRSer : Serializer[DefaultValueRange[Int]] = defaultVRSer
  private implicit val longDVRSer : Serializer[DefaultValueRange[Long]] = defaultVRSer
  private implicit val floatDVRSer : Serializer[DefaultValueRange[Float]] = defaultVRSer
  private implicit val doubleDVRSer : Serializer[DefaultValueRange[Double]] = defaultVRSer
  private implicit val decimalDVRSer : Serializer[DefaultValueRange[BigDecimal]] = defaultVRSer
  private implicit val durationDVRSer : Serializer[DefaultValueRange[Duration]] = defaultVRSer
  private implicit val uByteDVRSer : Serializer[DefaultValueRange[UByte]] = defaultVRSer
  private implicit val uShortDVRSer : Serializer[DefaultValueRange[UShort]] = defaultVRSer
  private implicit val uIntDVRSer : Serializer[DefaultValueRange[UInt]] = defaultVRSer
  private implicit val uLongDVRSer : Serializer[DefaultValueRange[ULong]] = defaultVRSer

  /**
   * Same layout as defaultVRSer, min then max, but rebuilds a NaNAcceptingValueRange; the two wire
   * forms are told apart only by the constraint tag that constrSer writes in front.
   */
  private def nanVRSer[A](implicit ordering : Ordering[A], valueSerializer : Serializer[A]) : Serializer[NaNAcceptingValueRange[A]] =
    new Serializer[NaNAcceptingValueRange[A]] {
      @inline
      def serializeTo(value : NaNAcceptingValueRange[A], byteBuffer : ByteBuffer) = {
        valueSerializer.serializeTo(value.min, byteBuffer)
        valueSerializer.serializeTo(value.max, byteBuffer)
      }

      @inline
      def deserializeFrom(byteBuffer : ByteBuffer) : NaNAcceptingValueRange[A] = {
        val min = valueSerializer.deserializeFrom(byteBuffer)
        val max = valueSerializer.deserializeFrom(byteBuffer)
        new NaNAcceptingValueRange[A](min, max)(ordering)
      }
    }

  /**
   * Typed NaN-accepting range serializers, one per element type, picked by ordering id in
   * anyNanValueRangeSer.
   */
  private implicit val byteNVRSer : Serializer[NaNAcceptingValueRange[Byte]] = nanVRSer
  private implicit val shortNVRSer : Serializer[NaNAcceptingValueRange[Short]] = nanVRSer
  private implicit val intNVRSer : Serializer[NaNAcceptingValueRange[Int]] = nanVRSer
  private implicit val longNVRSer : Serializer[NaNAcceptingValueRange[Long]] = nanVRSer
  private implicit val floatNVRSer : Serializer[NaNAcceptingValueRange[Float]] = nanVRSer
  private implicit val doubleNVRSer : Serializer[NaNAcceptingValueRange[Double]] = nanVRSer
  private implicit val decimalNVRSer : Serializer[NaNAcceptingValueRange[BigDecimal]] = nanVRSer
  private implicit val durationNVRSer : Serializer[NaNAcceptingValueRange[Duration]] = nanVRSer
  private implicit val uByteNVRSer : Serializer[NaNAcceptingValueRange[UByte]] = nanVRSer
  private implicit val uShortNVRSer : Serializer[NaNAcceptingValueRange[UShort]] = nanVRSer
  private implicit val uIntNVRSer : Serializer[NaNAcceptingValueRange[UInt]] = nanVRSer
  private implicit val uLongNVRSer : Serializer[NaNAcceptingValueRange[ULong]] = nanVRSer

  /**
   * Puts an ordering tag in front of a DefaultValueRange whose element type is erased: the runtime
   * ordering object is the only sign of that type, so it chooses both the tag and the typed
   * serializer the value is cast to.
   */
  private implicit val anyDefaultValueRangeSer : Serializer[DefaultValueRange[_]] =
    new Serializer[DefaultValueRange[_]] {
      @inline
      private def logError(got : Class[_], expected : Class[_]) = logger.error(s"Serializing a DefaultValueRange with an ordering of type $got but expected an ordering of type $expected.")

      @inline
      def serializeTo(value : DefaultValueRange[_], byteBuffer : ByteBuffer) : Unit = {
        // Standard-library orderings match by class, and the instance is then compared with the
        // library singleton. A different instance of the same class is only logged and is still
        // written with that type's tag, so on reading it comes back with the implicit ordering
        // instead of the one it was written with.
        value.ordering match {
          case doubleOr : DoubleOrdering ⇒
            if(doubleOr != Ordering.Double)
              logError(doubleOr.getClass, Ordering.Double.getClass)
            byteBuffer.put(DoubleOrderingId)
            doubleDVRSer.serializeTo(value.asInstanceOf[DefaultValueRange[Double]], byteBuffer)

          case floatOr : FloatOrdering ⇒
            if(floatOr != Ordering.Float)
              logError(floatOr.getClass, Ordering.Float.getClass)
            byteBuffer.put(FloatOrderingId)
            floatDVRSer.serializeTo(value.asInstanceOf[DefaultValueRange[Float]], byteBuffer)

          // Matched by its trait types rather than by one instance, so any such numeric reaches
          // this branch; one other than DurationIsNumeric is logged and still tagged as Duration.
          case durOr : AbstractDurationIsNumeric with NumericWithInfiniteGuardValue[_] =>
            if(durOr != DurationIsNumeric)
              logError(durOr.getClass, DurationIsNumeric.getClass)
            byteBuffer.put(DurationOrderingId)
            durationDVRSer.serializeTo(value.asInstanceOf[DefaultValueRange[Duration]], byteBuffer)

          case intOr : IntOrdering ⇒
            if(intOr != Ordering.Int)
              logError(intOr.getClass, Ordering.Int.getClass)
            byteBuffer.put(IntOrderingId)
            intDVRSer.serializeTo(value.asInstanceOf[DefaultValueRange[Int]], byteBuffer)

          case longOr : LongOrdering ⇒
            if(longOr != Ordering.Long)
              logError(longOr.getClass, Ordering.Long.getClass)
            byteBuffer.put(LongOrderingId)
            longDVRSer.serializeTo(value.asInstanceOf[DefaultValueRange[Long]], byteBuffer)

          case byteOr : ByteOrdering ⇒
            if(byteOr != Ordering.Byte)
              logError(byteOr.getClass, Ordering.Byte.getClass)
            byteBuffer.put(ByteOrderingId)
            byteDVRSer.serializeTo(value.asInstanceOf[DefaultValueRange[Byte]], byteBuffer)

          case shortOr : ShortOrdering ⇒
            if(shortOr != Ordering.Short)
              logError(shortOr.getClass, Ordering.Short.getClass)
            byteBuffer.put(ShortOrderingId)
            shortDVRSer.serializeTo(value.asInstanceOf[DefaultValueRange[Short]], byteBuffer)

          case decimalOr : BigDecimalOrdering ⇒
            if(decimalOr != Ordering.BigDecimal)
              logError(decimalOr.getClass, Ordering.BigDecimal.getClass)
            byteBuffer.put(DecimalOrderingId)
            decimalDVRSer.serializeTo(value.asInstanceOf[DefaultValueRange[BigDecimal]], byteBuffer)

          // The unsigned cases match by equality with each Numeric object, so any other ordering
          // instance for these types falls through to the final case.
          case UByte.Numeric =>
            byteBuffer.put(UByteOrderingId)
            uByteDVRSer.serializeTo(value.asInstanceOf[DefaultValueRange[UByte]], byteBuffer)

          case UShort.Numeric =>
            byteBuffer.put(UShortOrderingId)
            uShortDVRSer.serializeTo(value.asInstanceOf[DefaultValueRange[UShort]], byteBuffer)

          case UInt.Numeric =>
            byteBuffer.put(UIntOrderingId)
            uIntDVRSer.serializeTo(value.asInstanceOf[DefaultValueRange[UInt]], byteBuffer)

          case ULong.Numeric =>
            byteBuffer.put(ULongOrderingId)
            uLongDVRSer.serializeTo(value.asInstanceOf[DefaultValueRange[ULong]], byteBuffer)

          // Any ordering not listed, such as an Ordering[Int] that is not an IntOrdering, ends
          // here after constrSer has already put the constraint tag, leaving the buffer partly
          // written.
          case m ⇒
            throw new IllegalArgumentException(s"Impossible to serialize DefaultValueRange with ordering $m.")
        }
      }

      @inline
      def deserializeFrom(byteBuffer : ByteBuffer) : DefaultValueRange[_] = {
        // Reads exactly one id byte, or throws BufferUnderflowException if none remains, then
        // delegates. Example: bytes 0x03 followed by two Int payloads yield a
        // DefaultValueRange[Int] under Ordering.Int.
        byteBuffer.get() match {
          case DoubleOrderingId ⇒
            doubleDVRSer.deserializeFrom(byteBuffer)
          case FloatOrderingId ⇒
            floatDVRSer.deserializeFrom(byteBuffer)
          case DurationOrderingId ⇒
            durationDVRSer.deserializeFrom(byteBuffer)
          case IntOrderingId ⇒
            intDVRSer.deserializeFrom(byteBuffer)
          case LongOrderingId ⇒
            longDVRSer.deserializeFrom(byteBuffer)
          case ShortOrderingId ⇒
            shortDVRSer.deserializeFrom(byteBuffer)
          case ByteOrderingId ⇒
            byteDVRSer.deserializeFrom(byteBuffer)
          case UByteOrderingId ⇒
            uByteDVRSer.deserializeFrom(byteBuffer)
          case UShortOrderingId ⇒
            uShortDVRSer.deserializeFrom(byteBuffer)
          case UIntOrderingId ⇒
            uIntDVRSer.deserializeFrom(byteBuffer)
          case ULongOrderingId ⇒
            uLongDVRSer.deserializeFrom(byteBuffer)
          case DecimalOrderingId ⇒
            decimalDVRSer.deserializeFrom(byteBuffer)
          case m ⇒
            // An unknown id has already been consumed from the buffer when this is thrown.
            throw new BadObjectIdException(s"Cannot deserialize ordering with invalid id: $m")
        }
      }
    }

  /**
   * Mirrors anyDefaultValueRangeSer for NaN-accepting ranges, with the same ordering ids and the
   * same handling of mismatched ordering instances; the element payloads come from the vals built
   * by nanVRSer.
   */
  private implicit val anyNanValueRangeSer : Serializer[NaNAcceptingValueRange[_]] =
    new Serializer[NaNAcceptingValueRange[_]] {
      @inline
      private def logError(got : Class[_], expected : Class[_]) = logger.error(s"Serializing a NaNAcceptingValueRange with an ordering of type $got but expected an ordering of type $expected.")

      @inline
      def serializeTo(value : NaNAcceptingValueRange[_], byteBuffer : ByteBuffer) : Unit = {
        value.ordering match {
          case doubleOr : DoubleOrdering ⇒
            if(doubleOr != Ordering.Double)
              logError(doubleOr.getClass, Ordering.Double.getClass)
            byteBuffer.put(DoubleOrderingId)
            doubleNVRSer.serializeTo(value.asInstanceOf[NaNAcceptingValueRange[Double]], byteBuffer)

          case floatOr : FloatOrdering ⇒
            if(floatOr != Ordering.Float)
              logError(floatOr.getClass, Ordering.Float.getClass)
            byteBuffer.put(FloatOrderingId)
            floatNVRSer.serializeTo(value.asInstanceOf[NaNAcceptingValueRange[Float]], byteBuffer)

          case durOr : AbstractDurationIsNumeric with NumericWithInfiniteGuardValue[_] =>
            if(durOr != DurationIsNumeric)
              logError(durOr.getClass, DurationIsNumeric.getClass)
            byteBuffer.put(DurationOrderingId)
            durationNVRSer.serializeTo(value.asInstanceOf[NaNAcceptingValueRange[Duration]], byteBuffer)

          case intOr : IntOrdering ⇒
            if(intOr != Ordering.Int)
              logError(intOr.getClass, Ordering.Int.getClass)
            byteBuffer.put(IntOrderingId)
            intNVRSer.serializeTo(value.asInstanceOf[NaNAcceptingValueRange[Int]], byteBuffer)

          case longOr : LongOrdering ⇒
            if(longOr != Ordering.Long)
              logError(longOr.getClass, Ordering.Long.getClass)
            byteBuffer.put(LongOrderingId)
            longNVRSer.serializeTo(value.asInstanceOf[NaNAcceptingValueRange[Long]], byteBuffer)

          case byteOr : ByteOrdering ⇒
            if(byteOr != Ordering.Byte)
              logError(byteOr.getClass, Ordering.Byte.getClass)
            byteBuffer.put(ByteOrderingId)
            byteNVRSer.serializeTo(value.asInstanceOf[NaNAcceptingValueRange[Byte]], byteBuffer)

          case shortOr : ShortOrdering ⇒
            if(shortOr != Ordering.Short)
              logError(shortOr.getClass, Ordering.Short.getClass)
            byteBuffer.put(ShortOrderingId)
            shortNVRSer.serializeTo(value.asInstanceOf[NaNAcceptingValueRange[Short]], byteBuffer)

          case decimalOr : BigDecimalOrdering ⇒
            if(decimalOr != Ordering.BigDecimal)
              logError(decimalOr.getClass, Ordering.BigDecimal.getClass)
            byteBuffer.put(DecimalOrderingId)
            decimalNVRSer.serializeTo(value.asInstanceOf[NaNAcceptingValueRange[BigDecimal]], byteBuffer)

          case UByte.Numeric =>
            byteBuffer.put(UByteOrderingId)
            uByteNVRSer.serializeTo(value.asInstanceOf[NaNAcceptingValueRange[UByte]], byteBuffer)

          case UShort.Numeric =>
            byteBuffer.put(UShortOrderingId)
            uShortNVRSer.serializeTo(value.asInstanceOf[NaNAcceptingValueRange[UShort]], byteBuffer)

          // These cases compare by equality, so swapping ULong and UInt relative to each other
          // does not change which branch is taken.
          case ULong.Numeric =>
            byteBuffer.put(ULongOrderingId)
            uLongNVRSer.serializeTo(value.asInstanceOf[NaNAcceptingValueRange[ULong]], byteBuffer)

          case UInt.Numeric =>
            byteBuffer.put(UIntOrderingId)
            uIntNVRSer.serializeTo(value.asInstanceOf[NaNAcceptingValueRange[UInt]], byteBuffer)

          // Reached with the NvrId tag already written, as in the DefaultValueRange dispatcher.
          case m ⇒
            throw new IllegalArgumentException(s"Impossible to serialize NanAcceptingValueRange with ordering $m.")
        }
      }

      @inline
      def deserializeFrom(byteBuffer : ByteBuffer) : NaNAcceptingValueRange[_] = {
        // Reads one id byte; the returned range carries the ordering fixed in its typed
        // serializer.
        byteBuffer.get() match {
          case DoubleOrderingId ⇒
            doubleNVRSer.deserializeFrom(byteBuffer)
          case FloatOrderingId ⇒
            floatNVRSer.deserializeFrom(byteBuffer)
          case DurationOrderingId ⇒
            durationNVRSer.deserializeFrom(byteBuffer)
          case IntOrderingId ⇒
            intNVRSer.deserializeFrom(byteBuffer)
          case LongOrderingId ⇒
            longNVRSer.deserializeFrom(byteBuffer)
          case ShortOrderingId ⇒
            shortNVRSer.deserializeFrom(byteBuffer)
          case ByteOrderingId ⇒
            byteNVRSer.deserializeFrom(byteBuffer)
          case UByteOrderingId ⇒
            uByteNVRSer.deserializeFrom(byteBuffer)
          case UShortOrderingId ⇒
            uShortNVRSer.deserializeFrom(byteBuffer)
          case UIntOrderingId ⇒
            uIntNVRSer.deserializeFrom(byteBuffer)
          case ULongOrderingId ⇒
            uLongNVRSer.deserializeFrom(byteBuffer)
          case DecimalOrderingId ⇒
            decimalNVRSer.deserializeFrom(byteBuffer)
          case m ⇒
            throw new BadObjectIdException(s"Cannot deserialize ordering with invalid id: $m")
        }
      }
    }

  /**
   * Implicit entry point for Constraint[A]. Range constraints ignore A and choose their element
   * serializer from the ordering tag, so their elements are written by the serializers defined in
   * this trait whatever A is.
   */
  implicit def constrSer[A : Serializer] : Serializer[Constraint[A]] = new Serializer[Constraint[A]] {
    @inline
    def serializeTo(value : Constraint[A], byteBuffer : ByteBuffer) = value match {
      case dvr : DefaultValueRange[_] ⇒
        byteBuffer.put(DvrId)
        anyDefaultValueRangeSer.serializeTo(dvr, byteBuffer)

      case nvr : NaNAcceptingValueRange[_] ⇒
        byteBuffer.put(NvrId)
        anyNanValueRangeSer.serializeTo(nvr, byteBuffer)

      // A is erased at runtime, so this case matches any OneOf whatever its element type.
      case one : OneOf[A] ⇒
        byteBuffer.put(OneOfId)
        oneOfSer[A].serializeTo(one, byteBuffer)

      // Void, Anything and the internal model version constraint are fixed values matched by
      // equality, so the tag alone identifies each one and nothing follows it.
      case Void ⇒
        byteBuffer.put(VoidId)

      case sl : StringLengthConstraint ⇒
        byteBuffer.put(StringLengthId)
        stringLengthSer.serializeTo(sl, byteBuffer)

      case Anything ⇒
        byteBuffer.put(AnythingId)
      case InternalModelType.ImTypeVersion.InternalModelVersionConstraint ⇒
        byteBuffer.put(InternalMVConstraintId)
    }
    @inline
    def deserializeFrom(byteBuffer : ByteBuffer) : Constraint[A] = {
      // Dispatches on the constraint tag. Because of erasure the casts to Constraint[A] do not
      // check the element type, so a range read under a different A is not detected here but only
      // when its values are used.
      byteBuffer.get() match {
        case DvrId ⇒
          anyDefaultValueRangeSer.deserializeFrom(byteBuffer).asInstanceOf[Constraint[A]]
        case NvrId ⇒
          anyNanValueRangeSer.deserializeFrom(byteBuffer).asInstanceOf[Constraint[A]]
        case StringLengthId => 
          stringLengthSer.deserializeFrom(byteBuffer).asInstanceOf[Constraint[A]]
        case AnythingId ⇒
          Anything
        case VoidId ⇒
          Void
        case OneOfId ⇒
          oneOfSer[A].deserializeFrom(byteBuffer).asInstanceOf[Constraint[A]]
        case InternalMVConstraintId ⇒
          // Returns the same fixed value that was matched when writing, so no payload is needed.
          InternalModelType.ImTypeVersion.InternalModelVersionConstraint.asInstanceOf[Constraint[A]]
        case m ⇒
          // Raised after the unknown tag byte has been consumed.
          throw new BadObjectIdException(s"Cannot deserialize constraint with invalid id: $m")
      }
    }
  }
}

/**
 * Tag bytes shared by both sides of the wire format. The two tables reuse the same values, so 0x00
 * is both DoubleOrderingId and DvrId; they never clash because an ordering id is read only right
 * after a range constraint tag.
 */
object ConstraintSerializer {
  //OrderingType identifiers
  final val DoubleOrderingId   = 0x00.toByte
  /**
   * Changing any value here changes how bytes written earlier are decoded, so writer and reader
   * must use the same table.
   */
  final val FloatOrderingId    = 0x01.toByte
  final val DurationOrderingId = 0x02.toByte
  final val IntOrderingId      = 0x03.toByte
  final val LongOrderingId     = 0x04.toByte
  final val ShortOrderingId    = 0x05.toByte
  final val ByteOrderingId     = 0x06.toByte
  final val UByteOrderingId    = 0x07.toByte
  final val UShortOrderingId   = 0x08.toByte
  final val UIntOrderingId     = 0x09.toByte
  final val ULongOrderingId    = 0x0A.toByte
  final val DecimalOrderingId  = 0x0B.toByte

  //Constraint identifiers
  final val DvrId          = 0x00.toByte
  /**
   * A constraint id is the first byte of each encoded constraint, and constrSer.deserializeFrom
   * reads it before anything else.
   */
  final val NvrId          = 0x01.toByte
  final val StringLengthId = 0x02.toByte
  final val AnythingId     = 0x03.toByte
  final val VoidId         = 0x04.toByte
  final val OneOfId        = 0x05.toByte
  final val InternalMVConstraintId = 0x06.toByte
}
