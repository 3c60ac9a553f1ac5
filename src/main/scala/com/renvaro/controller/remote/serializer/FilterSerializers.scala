/*
 * Writes filter trees to a ByteBuffer in a binary form with a one-byte tag, and reads them back.
 * Each filter starts with its id byte from the companion object, and tag-only filters end there.
 * Value-typed filters follow the tag with their value type. Epsilon and set filters also write
 * their epsilon or accepted values with a serializer for that type. And, Or and Not recurse into
 * their operands. Reading mirrors writing, so both sides must share the same id table and field
 * order, and the trait must be mixed into CustomSerializers.
 */
package com.renvaro.controller.remote.serializer

import com.renvaro.controller.common.informationmodel.messages.{VariableValueFilter, VariableValueOrQualityFilter, _}
import com.renvaro.controller.common.informationmodel.variables.{NumericValueType, ValueType}
import com.renvaro.controller.utils.serialization.Serializer

import java.nio.ByteBuffer

import ValueType._
import Serializer._

/**
 * These ids are the first byte of every encoded filter, so they must stay distinct and unchanged,
 * or data written earlier decodes as the wrong filter.
 */
object FilterSerializers {
  private val AnyDifferenceFilterId: Byte = 0
  private val DenyingFilterId: Byte = 1
  private val VariableValueOrQualityFilterId: Byte = 2
  private val ValueQualityFilterId: Byte = 3
  private val VariableValueFilterId: Byte = 4
  private val IntDifferenceFilterId: Byte = 5
  private val EpsilonFilterId: Byte = 6
  private val QualityFilterId: Byte = 7
  private val DomainInfoFilterId: Byte = 8
  private val AndFilterId: Byte = 9
  private val OrFilterId: Byte = 10
  private val NotFilterId: Byte = 11
  private val ValueTypedIsInSetFilterId : Byte = 13
}

trait FilterSerializers {
  this: CustomSerializers =>
  import FilterSerializers._

  /**
   * Builds a serializer for filters whose only payload is their value type. Writing emits the type
   * through anyVT, and reading reads the type back and passes it to ctor to rebuild the filter.
   */
  private def vtFiltSer[T<:ValueTypedFilter[_]](ctor : ValueType[Any] => T) = new Serializer[T] {
    override def serializeTo(value: T, byteBuffer: ByteBuffer): Unit = {
      anyVT.serializeTo(value.valueType, byteBuffer)
    }
    override def deserializeFrom(byteBuffer: ByteBuffer): T = ctor(
      anyVT.deserializeFrom(byteBuffer).asInstanceOf[ValueType[Any]]
    )
  }

  /**
   * Writes only the epsilon. The value type is left to anyEpsilonFilterSer, which picks this
   * serializer by type, and reading passes nvt back into the constructor. The cast widens the
   * result to EpsilonFilter[_] so all seven numeric variants share one field type.
   */
  private def eps[A,B <: ValueTypedFilter[A]](nvt: NumericValueType[A], valueSerializer : Serializer[A]) = new Serializer[EpsilonFilter[A]] {

    override def serializeTo(value: EpsilonFilter[A], byteBuffer: ByteBuffer): Unit = {
      valueSerializer.serializeTo(value.epsilon, byteBuffer)
    }
    override def deserializeFrom(byteBuffer: ByteBuffer): EpsilonFilter[A] = {
      new EpsilonFilter[A](valueSerializer.deserializeFrom(byteBuffer))(nvt)
    }
  }.asInstanceOf[Serializer[EpsilonFilter[_]]]

  /**
   * Encodes the accepted values as a collection. Reading wraps the decoded set in a new filter
   * bound to nvt, and writing takes acceptedValues back out.
   */
  private def isInSet[A](nvt: NumericValueType[A], valueSerializer : Serializer[A]) = Serializer[Set[A]](collection(valueSerializer)).biMap[NewValueIsInSetFilter[A]](sett => new NewValueIsInSetFilter(sett)(nvt))(filter => filter.acceptedValues)

  private val byteEpsilonSer: Serializer[EpsilonFilter[_]] = eps(ByteValueType, byte)
  private val shortEpsilonSer: Serializer[EpsilonFilter[_]] = eps(ShortValueType, short)
  private val intEpsilonSer: Serializer[EpsilonFilter[_]] = eps(IntValueType, int)
  private val longEpsilonSer: Serializer[EpsilonFilter[_]] = eps(LongValueType, long)
  private val floatEpsilonSer: Serializer[EpsilonFilter[_]] = eps(FloatValueType, float)
  private val doubleEpsilonSer: Serializer[EpsilonFilter[_]] = eps(DoubleValueType, double)
  private val durEpsilonSer: Serializer[EpsilonFilter[_]] = eps(DurationValueType, duration)

  /**
   * The filter's valueType chooses which per-type epsilon serializer handles the payload, and
   * value types outside these seven numeric ones go to fail.
   */
  private val anyEpsilonFilterSer: Serializer[EpsilonFilter[_]] = anyVT.asDiscriminatorFor[EpsilonFilter[_]]({
    case ByteValueType => byteEpsilonSer
    case ShortValueType => shortEpsilonSer
    case IntValueType => intEpsilonSer
    case FloatValueType => floatEpsilonSer
    case DoubleValueType => doubleEpsilonSer
    case LongValueType => longEpsilonSer
    case DurationValueType => durEpsilonSer
    case _ => fail
  })(x => x.valueType)

  /**
   * Chooses the set serializer by value type in the same way, building a fresh isInSet serializer
   * each time a case matches.
   */
  private val anyIsInSetSer: Serializer[NewValueIsInSetFilter[_]] = anyVT.asDiscriminatorFor[NewValueIsInSetFilter[_]]({
    case ByteValueType => isInSet(ByteValueType, byte)
    case ShortValueType => isInSet(ShortValueType, short)
    case IntValueType => isInSet(IntValueType, int)
    case FloatValueType => isInSet(FloatValueType, float)
    case DoubleValueType => isInSet(DoubleValueType, double)
    case LongValueType => isInSet(LongValueType, long)
    case DurationValueType => isInSet(DurationValueType, duration)
    case _ => fail
  })(filter => filter.valueType)

  implicit val filterSerializer: Serializer[Filter[_]] = new Serializer[Filter[_]] {

    // Writes the tag first, then any payload. For example, And(Not(DenyingFilter),
    // AnyDifferenceFilter) becomes the bytes 9, 11, 1, 0.
    override def serializeTo(value: Filter[_], byteBuffer: ByteBuffer): Unit = value match {
      case AnyDifferenceFilter => byteBuffer.put(AnyDifferenceFilterId)
      case ValueQualityFilter => byteBuffer.put(ValueQualityFilterId)

      case vtf: VariableValueOrQualityFilter[_] =>
        byteBuffer.put(VariableValueOrQualityFilterId)
        // The ctor given here is never called while writing. The casts to Any only satisfy
        // vtFiltSer's type parameter.
        vtFiltSer(new VariableValueOrQualityFilter[Any]()(_)).serializeTo(vtf.asInstanceOf[VariableValueOrQualityFilter[Any]], byteBuffer)
      case vtf: VariableValueFilter[_] =>
        byteBuffer.put(VariableValueFilterId)
        vtFiltSer(new VariableValueFilter[Any]()(_)).serializeTo(vtf.asInstanceOf[VariableValueFilter[Any]], byteBuffer)
      case vtf: QualityFilter[_] =>
        byteBuffer.put(QualityFilterId)
        vtFiltSer(new QualityFilter[Any]()(_)).serializeTo(vtf.asInstanceOf[QualityFilter[Any]], byteBuffer)

      case anyVtf: EpsilonFilter[_] =>
        byteBuffer.put(EpsilonFilterId)
        anyEpsilonFilterSer.serializeTo(anyVtf, byteBuffer)
      case vtf: NewValueIsInSetFilter[_] =>
        byteBuffer.put(ValueTypedIsInSetFilterId)
        anyIsInSetSer.serializeTo(vtf, byteBuffer)

      // The left operand is written before the right, and deserializeFrom depends on this order.
      case AndFilter(left, right) =>
        byteBuffer.put(AndFilterId)
        serializeTo(left, byteBuffer)
        serializeTo(right, byteBuffer)
      case OrFilter(left,right) =>
        byteBuffer.put(OrFilterId)
        serializeTo(left, byteBuffer)
        serializeTo(right, byteBuffer)
      case NotFilter(negated) =>
        byteBuffer.put(NotFilterId)
        serializeTo(negated, byteBuffer)
      case IntDifferenceFilter => byteBuffer.put(IntDifferenceFilterId)
      case DomainInfoFilter => byteBuffer.put(DomainInfoFilterId)
      case DenyingFilter => byteBuffer.put(DenyingFilterId)
    }

    // Consumes exactly one tag byte, then dispatches on it, recursing for composite filters until
    // each leaf is read.
    override def deserializeFrom(byteBuffer: ByteBuffer): Filter[_] = byteBuffer.get() match {
      // Scala evaluates constructor arguments left to right, so the first recursive read takes the
      // left operand, which matches the write order.
      case AndFilterId => new AndFilter(deserializeFrom(byteBuffer).asInstanceOf[Filter[Any]], deserializeFrom(byteBuffer).asInstanceOf[Filter[Any]])
      case OrFilterId => new OrFilter(deserializeFrom(byteBuffer).asInstanceOf[Filter[Any]], deserializeFrom(byteBuffer).asInstanceOf[Filter[Any]])
      case NotFilterId => new NotFilter(deserializeFrom(byteBuffer))
      case AnyDifferenceFilterId => AnyDifferenceFilter
      case DenyingFilterId => DenyingFilter
      case ValueQualityFilterId => ValueQualityFilter
      case IntDifferenceFilterId => IntDifferenceFilter
      case DomainInfoFilterId => DomainInfoFilter

      case QualityFilterId => vtFiltSer(new QualityFilter[Any]()(_)).deserializeFrom(byteBuffer  )
      case VariableValueOrQualityFilterId => vtFiltSer(new VariableValueOrQualityFilter[Any]()(_)).deserializeFrom(byteBuffer)
      case VariableValueFilterId => vtFiltSer(new VariableValueFilter[Any]()(_)).deserializeFrom(byteBuffer)
      case EpsilonFilterId => anyEpsilonFilterSer.deserializeFrom(byteBuffer)
      case ValueTypedIsInSetFilterId => anyIsInSetSer.deserializeFrom(byteBuffer)
      // Any unmapped byte, such as 12 or anything above 13, ends decoding with
      // BadObjectIdException after its tag byte has already been read.
      case other => throw new BadObjectIdException(s"Cannot deserialize filter with invalid id: $other")
    }

  }
}
