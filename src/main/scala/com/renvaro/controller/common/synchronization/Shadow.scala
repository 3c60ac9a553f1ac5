/*
 * Defines the interface for a shadow copy of one controller variable, held between client-side
 * values and the Modbus registers that carry it, and builds concrete shadows from metadata. A
 * shadow keeps a reference value set by reset and a current value set by update, and isDirty
 * reports whether they differ. toRegisters encodes the current value, and fromRegisters decodes
 * registers into a value. The companion picks a value type and register formatter from the
 * metadata's internal type, and it can seed the new shadow with an initial value.
 */
package com.renvaro.controller.common.synchronization

import com.renvaro.controller.common.informationmodel.internalmodel.{ImTypeSymbolList, InternalModelType, Persistency}
import com.renvaro.controller.common.informationmodel.symbollists.Quality
import com.renvaro.controller.common.informationmodel.variables._
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.synchronization.formatter.InternalModelTypeFormatter
import com.renvaro.controller.modbus.api.RegisterValue
import com.renvaro.controller.common.informationmodel
import com.renvaro.controller.utils.logging.Logger

import scala.collection.immutable.Seq

trait Shadow {
  /**
   * b is the internal model type bound to the value type a, so formatter and metaData agree on one
   * value type.
   */
  type b <: InternalModelType[a]

  type a

  type quality = Quality.Symbol

  /**
   * The VariableMetaData which means the concrete type of the subscribed variable.
   */
  def metaData : InternalVariableMetadata[a]

  /**
   * The Formatter which should be used to convert the type a to the internal type.
   * And the other way around.
   */
  def formatter : InternalModelTypeFormatter[a, b]

  /**
   * IsDirty should be true if the current value differs from the reference value.
   */
  def isDirty : Boolean

  /**
   * IsEmpty should return true if no updates have been received either from the machine or from a client.
   */
  def isEmpty : Boolean

  def nonEmpty: Boolean = !isEmpty

  /**
   * Changes only the current value and its quality, so a reset shadow turns dirty when newValue
   * differs from the reference.
   */
  def update(newValue : Any, newquality : quality)

  def isWriteable = metaData.accessRights.isWriteable

  def subscriptionProperties : SubscriptionProperties

  /**
   * In ShadowVariableValue this sets the reference and current values together, so isDirty becomes
   * false.
   */
  def reset(value : Any, quality : quality)

  def toRegisters : Seq[RegisterValue]
  def fromRegisters(registers : Seq[RegisterValue], logger : Logger) : Option[VariableValue[a]]
}

object Shadow {
  /**
   * Only InternalVariableMetadata is accepted. Any other metadata, or an internal type not listed
   * below, raises IllegalArgumentException.
   */
  def fromUnknownType(metaData : VariableMetadata[_], value : Option[Any] = None) : Shadow = metaData match {
    case imItemInfo : InternalVariableMetadata[_] =>
      import com.renvaro.controller.common.informationmodel.internalmodel.InternalModelType._
      import ValueType._
      import com.renvaro.controller.common.synchronization.formatter.modbus.RegistersFormatter._
      // Several internal types share a value type and differ only in formatter. The four string
      // widths and ImTypeVersion all map to StringValueType, and both duration types map to
      // DurationValueType.
      val shadowVariableValue = imItemInfo.internalType match {
        case ImTypeByte             => ShadowVariableValue(imItemInfo, ByteValueType, ByteFormatter)
        case ImTypeDuration         => ShadowVariableValue(imItemInfo, DurationValueType, DurationFormatter)
        case ImTypeDurationSeconds  => ShadowVariableValue(imItemInfo, DurationValueType, DurationSecondsFormatter)
        case ImTypeFloat            => ShadowVariableValue(imItemInfo, FloatValueType, FloatFormatter)
        case ImTypeInt              => ShadowVariableValue(imItemInfo, IntValueType, IntFormatter)
        case ImTypeShort            => ShadowVariableValue(imItemInfo, ShortValueType, ShortFormatter)
        case ImTypeBoolean          => ShadowVariableValue(imItemInfo, BooleanValueType, BooleanFormatter)
        case ImTypeString20         => ShadowVariableValue(imItemInfo, StringValueType, String20Formatter)
        case ImTypeString10         => ShadowVariableValue(imItemInfo, StringValueType, String10Formatter)
        case ImTypeString12         => ShadowVariableValue(imItemInfo, StringValueType, String12Formatter)
        case ImTypeString8          => ShadowVariableValue(imItemInfo, StringValueType, String8Formatter)
        case ImTypeUnsignedInt      => ShadowVariableValue(imItemInfo, UIntValueType, UIntFormatter)
        case ImTypeUnsignedShort    => ShadowVariableValue(imItemInfo, UShortValueType, UShortFormatter)
        case ImTypeVersion          => ShadowVariableValue(imItemInfo, StringValueType, VersionFormatter)
        // A symbol list supplies its own value type, and a SymbolFormatter is built over that
        // list, so no list needs a case of its own.
        case identifiedSymbolType : ImTypeSymbolList[_]  =>
          ShadowVariableValue(imItemInfo, identifiedSymbolType.symbolList.ValueType, new SymbolFormatter(identifiedSymbolType.symbolList))
        case x => throw new IllegalArgumentException("Unknown internal type: " + x)
      }
      // The optional value is applied as a reset with Good quality, so the shadow starts clean.
      // This happens only for a writeable variable that is not persisted in the master; any other
      // shadow starts empty.
      if(shadowVariableValue.isWriteable && shadowVariableValue.metaData.persistency != Persistency.PersistentInMaster) {
        value.foreach(x => shadowVariableValue.reset(x, Quality.Good))
      }

      shadowVariableValue

    case _ => throw new IllegalArgumentException("Illegal item info: " + metaData)
  }
}
