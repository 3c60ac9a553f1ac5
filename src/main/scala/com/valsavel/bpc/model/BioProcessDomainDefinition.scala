/*
 * Builds the "Bio Process" domain definition as a pair of BpcElements.BioProcessElement and a
 * mutable DomainDefinition. Six private defs each pair an element key with a VariableDefinition
 * holding metadata and an initial value. defaultChildren collects them once, and apply appends the
 * caller's children after them. The domain uses BioProcessExtensionPattern and the mutable domain
 * actor factory provider.
 */
package com.valsavel.bpc.model

import com.renvaro.controller.common.informationmodel.structure.definition.{VariableDefinition, ChildDefinition}
import com.renvaro.controller.common.informationmodel.structure.definition.mutable.DomainDefinition
import com.renvaro.controller.common.informationmodel.variables.VariableValue
import com.renvaro.controller.common.informationmodel.factory.ItemActorFactoryProvider
import com.renvaro.controller.common.informationmodel.symbollists.Quality
import com.renvaro.controller.utils.time.nowUTC
import com.valsavel.bpc.constants.BpcElements
import com.valsavel.bpc.patterns.BioProcessExtensionPattern
import com.valsavel.bpc.realm.{BpcUnitRealm, BpcDeviceRealm}
import com.valsavel.bpc.symbollists.{ProcessType, ProcessState, TemperingActuatorClass}
import org.joda.time.Duration
import com.renvaro.controller.common.informationmodel.variables.ValueType.{DurationValueType, DateTimeValueType}
import com.renvaro.controller.common.informationmodel.variables.VariableMetadata

object BioProcessDomainDefinition {

  /**
   * Writeable variable that defaults to TemperingWell, with BadNotConnected quality on that
   * initial value.
   */
  private[this] def heatingTemperingActuatorClassChildDefinition: ChildDefinition = {

    val description = "Selected type of tempering actuator class used for the heating actuator."
    val metadata = VariableMetadata(description, writeable = true)(TemperingActuatorClass.ValueType)
    val value = VariableValue(TemperingActuatorClass.TemperingWell, quality = Quality.BadNotConnected)(TemperingActuatorClass.ValueType)

    BpcDeviceRealm.Temperature.HeatingTemperingActuatorClassElement -> VariableDefinition(metadata, value)
  }

  /**
   * Same shape as the heating entry, but it defaults to CoolingFinger and is stored under the
   * cooler element key.
   */
  private[this] def coolerTemperingActuatorClassChildDefinition: ChildDefinition = {

    val description = "Selected type of tempering actuator class used for the cooler actuator."
    val metadata = VariableMetadata(description, writeable = true)(TemperingActuatorClass.ValueType)
    val value = VariableValue(TemperingActuatorClass.CoolingFinger, quality = Quality.BadNotConnected)(TemperingActuatorClass.ValueType)

    BpcDeviceRealm.Temperature.CoolerTemperingActuatorClassElement -> VariableDefinition(metadata, value)
  }

  /**
   * Read-only, and keyed in BpcUnitRealm rather than BpcDeviceRealm. It starts as Idle with
   * BadWaitingForInitialData quality.
   */
  private[this] def processStateChildDefinition: ChildDefinition = {

    val description = "Specialized Bioprocess Unit State"
    val metadata = VariableMetadata(description, writeable = false)(ProcessState.ValueType)
    val value = VariableValue(ProcessState.Idle, quality = Quality.BadWaitingForInitialData)(ProcessState.ValueType)

    BpcUnitRealm.ProcessStateElement -> VariableDefinition(metadata, value)
  }

  private[this] def processTypeChildDefinition: ChildDefinition = {

    val description = "Biological classification of the process."
    val metadata = VariableMetadata(description, writeable = false)(ProcessType.ValueType)
    val value = VariableValue(ProcessType.MicrobialFermentation, quality = Quality.BadWaitingForInitialData)(ProcessType.ValueType)

    BpcDeviceRealm.Process.ProcessTypeElement -> VariableDefinition(metadata, value)
  }

  /**
   * The initial value is a timestamp taken when this def runs. defaultChildren is an object val,
   * so that happens once, when the object is first initialized, and every apply call shares that
   * value. Its BadWaitingForInitialData quality marks it as not yet the actual start time.
   */
  private[this] def cultivationStartChildDefinition: ChildDefinition = {

    val description = "The point in time where the cultivation started, i.e. inoculation aka state transition from Conditioning to Running was performed."
    val metadata = VariableMetadata(description, writeable = false)(DateTimeValueType)
    val value = VariableValue(nowUTC, quality = Quality.BadWaitingForInitialData)(DateTimeValueType)

    BpcUnitRealm.CultivationStartTimeElement -> VariableDefinition(metadata, value)
  }

  /**
   * Starts at Duration.ZERO with BadWaitingForInitialData quality.
   */
  private[this] def cultivationDurationChildDefinition: ChildDefinition = {

    val description = "Duration since cultivation was started, i.e. inoculation aka state transition from Conditioning to Running was performed."
    val metadata = VariableMetadata(description, writeable = false)(DurationValueType)
    val value = VariableValue(Duration.ZERO, quality = Quality.BadWaitingForInitialData)(DurationValueType)

    BpcUnitRealm.CultivationDurationElement -> VariableDefinition(metadata, value)
  }

  /**
   * This order fixes the order of the first six children in every definition that apply returns.
   */
  private[this] val defaultChildren = Seq(
    processStateChildDefinition,
    heatingTemperingActuatorClassChildDefinition,
    coolerTemperingActuatorClassChildDefinition,
    processTypeChildDefinition,
    cultivationStartChildDefinition,
    cultivationDurationChildDefinition)

  /**
   * For example, apply() yields the six defaults, while apply(a, b) yields eight children: the
   * defaults first, then a and b in argument order. The result is a key-value pair that can be
   * nested as a child of another definition.
   */
  def apply(additionalChildren: ChildDefinition*): ChildDefinition = {

    BpcElements.BioProcessElement ->
      DomainDefinition("Bio Process",
        defaultChildren ++ additionalChildren,
        BioProcessExtensionPattern)(
        ItemActorFactoryProvider.MutableDomainActorFactoryProvider)
  }
}
