/*
 * Stores a variable's reference value, current value and quality in mutable fields, and converts
 * between them and Modbus registers. reset sets the reference and current values together, update
 * changes only the current value, and isDirty compares the two. Decoding goes through the
 * formatter, except for symbol lists, which are read as a short and looked up in the list. A NaN
 * float carries its quality as diagnostic bits in the lower register, in both directions.
 */
package com.renvaro.controller.common.synchronization

import com.renvaro.controller.common.informationmodel.internalmodel.InternalModelType
import com.renvaro.controller.common.informationmodel.symbollists.Quality
import com.renvaro.controller.common.informationmodel.variables._
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.synchronization.formatter.InternalModelTypeFormatter
import com.renvaro.controller.common.synchronization.formatter.modbus.RegistersFormatter
import com.renvaro.controller.modbus.api.RegisterValue
import com.renvaro.controller.utils.logging.Logger

import scala.collection.immutable.Seq

class ShadowVariableValue[aa, bb <: InternalModelType[aa]](
                                                            val metaData : InternalVariableMetadata[aa],
                                                            val valueType : ValueType[aa],
                                                            val formatter : InternalModelTypeFormatter[aa, bb]) extends Shadow {
  type a = aa
  type b = bb

  /**
   * The reference changes only on reset, and internalValue on reset or update. Quality stays
   * waiting-for-initial-data until either call sets it.
   */
  private var internalReferenceValue: Option[a]  = None
  private var internalValue: Option[a]           = None
  private var internalQuality: quality           = Quality.BadWaitingForInitialData

  // Maps the diagnostic bits in the lower register of a NaN float to a quality.
  private def nanRegistersToQuality : PartialFunction[scala.collection.Seq[RegisterValue], quality] = {
    // The 0xfc mask drops the two lowest bits before comparing with the diagnostic constants. Any
    // other pattern, or a register count other than two, yields Bad.
    case scala.collection.Seq(first, second) if (second.underlying & 0xfc) == DiagnosticBit.BadOutOfService => Quality.BadOutOfService
    case scala.collection.Seq(first, second) if (second.underlying & 0xfc) == DiagnosticBit.BadSensorFailure => Quality.BadSensorFailure
    case scala.collection.Seq(first, second) if (second.underlying & 0xfc) == DiagnosticBit.BadCommFailure => Quality.BadCommFailure
    case _ => Quality.Bad

  }

  /**
   * Only a NaN Float wrapped in ValueOnly gets its quality from the registers; every other value
   * is returned unchanged.
   */
  private def determineQuality(value : VariableValue[a], registers : scala.collection.Seq[RegisterValue]) : VariableValue[aa] = value match {
    case v@ValueOnly(someValue : Float) if someValue.isNaN =>
      v.copy(quality = nanRegistersToQuality(registers))(valueType)
    case x => x
  }

  private def fromRegistersStandard(registers : Seq[RegisterValue]) : Option[VariableValue[a]] = {
    formatter.fromRegisters(registers) collect {
      // The valueType extractor keeps only decoded values of this shadow's value type; anything
      // else gives None.
      case valueType(someValue) => determineQuality(VariableValue(someValue)(valueType), registers)
    }
  }

  def fromRegisters(registers : Seq[RegisterValue], logger : Logger) : Option[VariableValue[a]] = valueType match {
    case t : SymbolListValueType[_] =>
      RegistersFormatter.ShortFormatter.fromRegisters(registers) flatMap { shortValue =>
        // An unknown short is logged and replaced by the reference value, or by the type's default
        // when there is none, marked BadDeviceFailure, so the result is still Some.
        t.list.get(shortValue).map(symbol => VariableValue(valueType.cast(symbol, t))(valueType)).orElse{
          logger.error(s"Received Bad symbol value $shortValue for symbol list ${t.list.uniqueName}.")
          Some(VariableValue(internalReferenceValue.getOrElse(valueType.default), quality = Quality.BadDeviceFailure)(valueType))
        }
      }
    case _ => fromRegistersStandard(registers)
  }

  def isEmpty : Boolean = internalReferenceValue.isEmpty && internalValue.isEmpty
  /**
   * The shadow is clean only when a current value exists and equals the reference. For example,
   * reset(5) then update(7) makes it dirty, and a later update(5) makes it clean again. A shadow
   * with no current value counts as dirty.
   */
  def isDirty : Boolean = !(internalValue exists internalReferenceValue.contains)
  def subscriptionProperties = SubscriptionProperties.defaultForAnyVariableValue(false)

  def update(newValue : Any, newQuality : quality) = {
    // The extractor throws a MatchError when newValue is not of the value type, before any field
    // changes.
    val valueType(extractedValue) = newValue
    internalQuality = newQuality
    internalValue = Some(extractedValue)
  }

  def reset(value : Any, newQuality : quality) {
    val valueType(extractedValue) = value
    internalReferenceValue = Some(extractedValue)
    internalQuality = newQuality
    internalValue = internalReferenceValue
  }

  /**
   * A shadow with no current value encodes to an empty sequence.
   */
  def toRegisters : Seq[RegisterValue] =  internalValue match {
    case Some(aValue) =>
      val registers = formatter.toRegisters(aValue)
      internalValue match {
        case Some(ValueType.FloatValueType(nanCandidate)) if(nanCandidate.isNaN) =>
          // A NaN float carries the current quality as diagnostic bits in its lower register.
          val Seq(upper, lower) = registers
          // The destructuring above needs exactly two registers. ORing keeps the float's own bits
          // in the lower register, and the result is narrowed back to Short.
          Seq(upper, lower.map(l => (l | DiagnosticBit.forQuality(internalQuality)).toShort))
        case x => registers
      }
    case None => Seq.empty
  }

  override def toString: String = s"ShadowVariableValue($valueType -> $internalValue, dirty -> $isDirty)"
}

object ShadowVariableValue {
  // the metadata's type is known only at run time, where the internal type is matched
  def apply[a, b <: InternalModelType[a]](metaData : InternalVariableMetadata[_], valueType : ValueType[a], formatter : InternalModelTypeFormatter[a, b]) = {
    // The cast is unchecked, so the metadata must describe the same value type as valueType, which
    // fromUnknownType ensures by choosing both per internal type.
    new ShadowVariableValue[a, b](metaData.asInstanceOf[InternalVariableMetadata[a]], valueType, formatter)
  }
}
