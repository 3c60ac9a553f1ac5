/*
 * Builds the alarm monitor section of the information model as a DomainDefinition under
 * AlarmMonitorElement, using AlarmMonitorPattern and ImmutableDomainActorFactoryProvider. Three
 * public builders combine private helpers: an optional enabled flag, state, mode, an optional
 * delay and extensions, alarm and warning limits, relative offsets from a setpoint, defer rates
 * and a disarm timer. Whether a setpoint is given decides how limit variables start: without one
 * they carry a Good default, and with one they only wait for data. Offsets are always the limit
 * minus the setpoint. Every method builds a fresh value and no state is shared between calls.
 */
package com.renvaro.controller.common.informationmodel.factory

import com.renvaro.controller.common.informationmodel.EngineeringUnit
import com.renvaro.controller.common.informationmodel.constants.AlarmMonitorElements._
import com.renvaro.controller.common.informationmodel.constants.{FunctionSubElements, LidFunctionSubElements}
import com.renvaro.controller.common.informationmodel.factory.DefinitionsFactory.{SimpleSPData, enabled}
import com.renvaro.controller.common.informationmodel.factory.ItemActorFactoryProvider._
import com.renvaro.controller.common.informationmodel.logic.alarm.immutable.AlarmLimits
import com.renvaro.controller.common.informationmodel.patterns.AlarmMonitorPattern
import com.renvaro.controller.common.informationmodel.structure.definition.immutable.DomainDefinition
import com.renvaro.controller.common.informationmodel.structure.definition.{ChildDefinition, VariableDefinition}
import com.renvaro.controller.common.informationmodel.structure.{ChildReference, ParentReference}
import com.renvaro.controller.common.informationmodel.symbollists.Alarm.Mode.Absolute
import com.renvaro.controller.common.informationmodel.symbollists.Alarm.{Mode, State}
import com.renvaro.controller.common.informationmodel.symbollists.{Alarm, Quality, Timer}
import com.renvaro.controller.common.informationmodel.variables._
import com.renvaro.controller.utils.constraint.ValueRange
import com.renvaro.controller.utils.time.DurationIsNumeric
import org.joda.time.Duration

import scala.math.Ordering.Implicits._

object AlarmMonitorDefinitionFactory {

  /**
   * Writable mode variable under FunctionSubElements.ModeElement, holding the given symbol; its
   * description embeds Alarm.Mode.enumString so readers see the allowed symbols.
   */
  private[this] def alarmMode(initialValue: Mode.Symbol): ChildDefinition = {
    def metadata = VariableMetadata(s"The presentation alarm mode, independent of internal representation. One of ${Alarm.Mode.enumString}", writeable = true)(Alarm.Mode.ValueType)
    def value = VariableValue(initialValue)(Alarm.Mode.ValueType)

    ChildDefinition(
      FunctionSubElements.ModeElement,
      VariableDefinition(metadata, value)
    )
  }

  /**
   * Writable duration constrained to the range zero to two minutes, for example 30 seconds. The
   * public builders add it only for a strictly positive delay, so zero never produces this
   * element.
   */
  private[this] def alarmDelay(initialValue: Duration): ChildDefinition = {
    val min = Duration.ZERO
    val max = Duration.standardMinutes(2L)
    val valueRange = ValueRange(min, max)
    def metadata = VariableMetadata[Duration]("Minimum duration of the alarm condition before the alarm state changes (to avoid glitches).", constraint = valueRange, writeable = true)(ValueType.DurationValueType)
    def value = VariableValue(initialValue)(ValueType.DurationValueType)

    ChildDefinition(
      DelayElement,
      VariableDefinition(metadata, value)
    )
  }

  /**
   * Appends "/s" to the unit text; a unit "bar" becomes "bar/s".
   */
  private[this] def euPerSecond(eu: EngineeringUnit): EngineeringUnit = EngineeringUnit(s"${eu.eu}/s")

  /**
   * Yields nothing when alarmDeferRate is None, so a high rate given alone is dropped. Otherwise
   * the optional high rate comes first under optElementName, then the general rate under
   * RateElement. For example, Some(2) with None gives one RateElement child holding 2. Some(2)
   * with Some(1) gives DecreaseRateElement holding 1, then RateElement holding 2. Both children
   * use the template's unit per second.
   */
  private[this] def alarmDeferRateDefinitions[A : NumericValueType](
    metadataTemplate :DefaultVariableMetadata[A],
    alarmDeferRate: Option[A],
    alarmDeferHighRate: Option[A],
    optElementName: ChildReference = DecreaseRateElement): Seq[ChildDefinition] = {
    alarmDeferRate.toSeq.flatMap {
      // The case binding shadows the Option parameter with its unwrapped value; the inner
      // high-rate binding does the same.
      case alarmDeferRate =>
        alarmDeferHighRate.map {
          case alarmDeferHighRate =>
            // Only the unit is taken from the template; all other metadata fields come from
            // VariableMetadata's own defaults, not from metadataTemplate.
            def metadata = VariableMetadata("Dedicated approximated decrease rate of the process value used for adaptive alarm monitoring. If this is defined, upper alarm boundary violations are deferred for ((PV - SP) / 'rate') seconds.", euPerSecond(metadataTemplate.eu))
            def value = VariableValue(alarmDeferHighRate)
            ChildDefinition(
              optElementName,
              VariableDefinition(metadata, value)
            )
        }.toSeq ++ Seq {
          def metadata = VariableMetadata(
            "Approximated change rate of the process value used for adaptive alarm monitoring. " +
              "Used to calculate a defer delay for both upper and lower bound violation notifications" +
              "unless a dedicated rate for deferring upper bound violation notifications is defined. " +
              "If defined, corresponding  alarm notifications will be deferred for (|(PV - SP)| / 'rate') seconds",
            euPerSecond(metadataTemplate.eu)
          )
          def value = VariableValue(alarmDeferRate)
          ChildDefinition(
            RateElement,
            VariableDefinition(metadata, value)
          )
        }
    }
  }

  /**
   * Yields one countdown timer child when a rate is present and an empty Seq otherwise; the rate's
   * value is never read. The timer's SP starts at Duration.ZERO, has no further children and uses
   * the Down display mode.
   */
  def deferAlarmTimer[A : ValueType](alarmDeferRate: Option[A]): Seq[ChildDefinition] = alarmDeferRate.map {
    case _ =>
      TimerFunctionDefinition(
        FunctionSubElements.TimerFunctionElement,
        "Alarm Timer",
        SimpleSPData(Duration.ZERO, VariableMetadata("Is set to specify the duration an alarm shall be disarmed whenever the corresponding SP changes or the function starts.")(ValueType.DurationValueType), Seq.empty)(ValueType.DurationValueType),
        None,
        Timer.TimerDisplayMode.Down
      ).apply()
  }.toSeq

  /**
   * Emits limits in the fixed order high alarm, high warning, low warning, low alarm, skipping any
   * that are None. hasSp selects the setpoint variant for each limit, and persistentInMaster
   * matters only without a setpoint.
   */
  private def limits[A : NumericValueType](alarmLimits: AlarmLimits[A], metadataTemplate: DefaultVariableMetadata[A], hasSp: Boolean, persistentInMaster: Boolean) = Seq(
    alarmLimits.highAlarm.map(al => createAlarmDefinition(AlarmHighElement, "High alarm limit.", al, metadataTemplate, hasSp, persistentInMaster)),
    alarmLimits.highWarn.map(wl => createAlarmDefinition(WarnHighElement, "High warning limit.", wl, metadataTemplate, hasSp, persistentInMaster)),
    alarmLimits.lowWarn.map(wl => createAlarmDefinition(WarnLowElement, "Low warning limit.", wl, metadataTemplate, hasSp, persistentInMaster)),
    alarmLimits.lowAlarm.map(al => createAlarmDefinition(AlarmLowElement, "Low alarm limit.", al, metadataTemplate, hasSp, persistentInMaster))
  ).flatten

  /**
   * Places the caller's variable definition unchanged under MinimumOffsetElement.
   */
  private[this] def minimumOffset[A : ValueType](variableDefinition: VariableDefinition[A]) =
                                            ChildDefinition(
                                              MinimumOffsetElement,
                                              variableDefinition
                                            )

  /**
   * Without a setpoint this yields nothing. Otherwise each defined limit gets an offset variable
   * whose Good default is limit minus setpoint. It is immediately persisted and starts as
   * BadWaitingForInitialData until data arrives. With SP 50, high alarm 60 and low warning 45, the
   * defaults are 10 for AlarmHighOffsetElement and -5 for WarnLowOffsetElement.
   */
  private[this] def relativeOffsets[A](alarmLimits: AlarmLimits[A], optionalSP: Option[A], metaDataTemplate: DefaultVariableMetadata[A])(implicit valueType: NumericValueType[A]) =
    optionalSP.toSeq.flatMap { spValue =>
      def alarmOffset(element: ChildReference, alarmValue: A, description: String) = {
        def value = VariableValue(valueType.numeric.minus(alarmValue, spValue), quality = Quality.Good)
        def metadataTemplate = metaDataTemplate.copy(description = description, immediatePersistence = true, defaultVariableValue = Some(value))
        ChildDefinition (
          element,
          VariableDefinition.withDefault(metadataTemplate, Quality.BadWaitingForInitialData)
        )
      }
      // The first Option is turned into a Seq so the following Options can be appended with ++;
      // the order matches limits.
      alarmLimits.highAlarm.map { alarmValue => alarmOffset(AlarmHighOffsetElement, alarmValue, "Difference between High Alarm value and sp value.")}.toSeq ++
      alarmLimits.highWarn.map { alarmValue => alarmOffset(WarnHighOffsetElement, alarmValue, "Difference between High Warn value and sp value.")} ++
      alarmLimits.lowWarn.map { alarmValue => alarmOffset(WarnLowOffsetElement, alarmValue, "Difference between Low Warn value and sp value.")} ++
      alarmLimits.lowAlarm.map { alarmValue => alarmOffset(AlarmLowOffsetElement, alarmValue, "Difference between Low Alarm value and sp value.")}
    }

  /**
   * Same arithmetic as relativeOffsets, but the results go under the RelativeDefault elements with
   * ClampingPolicy validation. No initial quality is passed, and immediatePersistence keeps
   * whatever the template holds.
   */
  private[this] def relativeOffsetDefaults[A](alarmLimits: AlarmLimits[A], optionalSP: Option[A], metaDataTemplate: DefaultVariableMetadata[A])(implicit valueType: NumericValueType[A]) =
    optionalSP.toSeq.flatMap { spValue =>
      def alarmOffset(element: ChildReference, alarmValue: A, description: String) = {
        def value = VariableValue(valueType.numeric.minus(alarmValue, spValue), quality = Quality.Good)
        def metadataTemplate = metaDataTemplate.copy(description = description, validation = ClampingPolicy, defaultVariableValue = Some(value))
        ChildDefinition (
          element,
          VariableDefinition.withDefault(metadataTemplate)
        )
      }
      alarmLimits.highAlarm.map { alarmValue => alarmOffset(AlarmHighRelativeDefaultElement, alarmValue, "Default difference between High Alarm value and sp value.")}.toSeq ++
      alarmLimits.highWarn.map { alarmValue => alarmOffset(WarnHighRelativeDefaultElement, alarmValue, "Default difference between High Warn value and sp value.")} ++
      alarmLimits.lowWarn.map { alarmValue => alarmOffset(WarnLowRelativeDefaultElement, alarmValue, "Default difference between Low Warn value and sp value.")} ++
      alarmLimits.lowAlarm.map { alarmValue => alarmOffset(AlarmLowRelativeDefaultElement, alarmValue, "Default difference between Low Alarm value and sp value.")}
    }

  /**
   * The state variable holds the given symbol but is marked BadWaitingForInitialData, so the value
   * is not trusted until updated. Unlike mode and delay, its metadata does not set writeable.
   */
  def alarmState(initialValue: State.Symbol): ChildDefinition = {
    def metadata = VariableMetadata(s"Actual alarm state. One of ${Alarm.State.enumString}.")(Alarm.State.ValueType)
    def value = VariableValue(initialValue, quality = Quality.BadWaitingForInitialData)(Alarm.State.ValueType)

    ChildDefinition(
      FunctionSubElements.StateElement,
      VariableDefinition(metadata, value)
    )
  }

  /**
   * All [[VariableDefinition]] generated will have its valueType infered from the parameter {{{value}}}
   */
  private[this] def createAlarmDefinition[A: ValueType](element: ChildReference, description: String, value: A, metadataTemplate: DefaultVariableMetadata[A], hasSP: Boolean, persistentInMaster: Boolean) = ChildDefinition(element, if (hasSP) createAlarmVariableWithSP(description, value, metadataTemplate) else createAlarmVariable(description, value, metadataTemplate, persistentInMaster))

  /**
   * Setpoint variant: the limit is only an initial value awaiting data, with no default value and
   * immediatePersistence forced off. Clamping validation applies.
   */
  private[this] def createAlarmVariableWithSP[A: ValueType](description: String, value: A, metadataTemplate: DefaultVariableMetadata[A]): VariableDefinition[A] = {
    def metadata = metadataTemplate.copy(description = description, immediatePersistence = false, validation = ClampingPolicy)
    def variableValue = VariableValue(value, quality = Quality.BadWaitingForInitialData)
    VariableDefinition(metadata, variableValue)
  }

  /**
   * Variant without a setpoint: the limit becomes a Good default value. Persistence follows
   * persistentInMaster, and the variable starts as BadWaitingForInitialData until initialised.
   */
  private[this] def createAlarmVariable[A: ValueType](description: String, value: A, metadataTemplate: DefaultVariableMetadata[A], persistentInMaster: Boolean): VariableDefinition[A] = {
    def variableValue = VariableValue(value, quality = Quality.Good)
    def metadata = metadataTemplate.copy(description = description, immediatePersistence = persistentInMaster, validation = ClampingPolicy, defaultVariableValue = Some(variableValue))
    VariableDefinition.withDefault(metadata, Quality.BadWaitingForInitialData)
  }

  /**
   * Children appear in this order: enabled, state (Idle), mode, delay, extensions, limits,
   * relative offset defaults, minimum offset, defer rates, relative offsets, and timer. A setpoint
   * and a change rate must be given together; the decrease rate has effect only with a change
   * rate. For example, SP 50 with change rate 2 adds the offsets, one RateElement and the timer.
   */
  def processValueAlarmMonitorModel[A : NumericValueType](
      alarmLimits: AlarmLimits[A],
      metadataTemplate: DefaultVariableMetadata[A],
      relativeOffsetsMetadataTemplate: DefaultVariableMetadata[A],
      enabledOpt: Option[Boolean] = None,
      optionalSP: Option[A] = None,
      delay: Duration = Duration.ZERO,
      mode: Mode.Symbol = Alarm.Mode.Absolute,
      functionChangeRate: Option[A] = None,
      functionDecreaseRate: Option[A] = None,
      persistentInMaster: Boolean = true,
      minimumOffsetVariableDefinitionOpt: Option[VariableDefinition[A]] = None,
      extensions: Seq[ChildDefinition] = Seq.empty): ChildDefinition = {
    val hasSp = optionalSP.isDefined
    // Throws IllegalArgumentException when exactly one of optionalSP and functionChangeRate is
    // defined, for example an SP given without a rate.
    require(hasSp == functionChangeRate.isDefined, "If the function has an SP at least a change rate MUST be defined.")
    ChildDefinition(
      AlarmMonitorElement,
      DomainDefinition(
        "Process value alarm specific parameters and state.",
        Seq(
          enabledOpt map (enabled(_, "Specifies whether the alarm function is enabled.")),
          Some(alarmState(Alarm.State.Idle)),
          Some(alarmMode(mode)),
          if (delay > Duration.ZERO) Some(alarmDelay(delay)) else None,
          if (extensions.nonEmpty) Some(DefinitionsFactory.extensions(extensions)) else None
        ).flatten ++
          limits(alarmLimits, metadataTemplate, hasSp,persistentInMaster) ++
          relativeOffsetDefaults(alarmLimits, optionalSP, relativeOffsetsMetadataTemplate) ++
          minimumOffsetVariableDefinitionOpt.map(minimumOffset(_)) ++
          alarmDeferRateDefinitions(metadataTemplate, functionChangeRate, functionDecreaseRate) ++
          relativeOffsets(alarmLimits, optionalSP, relativeOffsetsMetadataTemplate) ++
          deferAlarmTimer(functionChangeRate),
        AlarmMonitorPattern
      )(ImmutableDomainActorFactoryProvider)
    )
  }

  /**
   * Builds a duration-based monitor with no setpoint and fixed Absolute mode. Limits use Good
   * defaults, and a TargetElement is appended after them.
   */
  def lidOpenedAlarmMonitorModel(
      alarmLimits: AlarmLimits[Duration],
      metadataTemplate: DefaultVariableMetadata[Duration],
      enabledOpt: Option[Boolean] = None,
      persistentInMaster: Boolean = true): ChildDefinition = {
    ChildDefinition(
      AlarmMonitorElement,
      DomainDefinition(
        "Process value alarm specific parameters and state.",
        Seq(
          enabledOpt map (enabled(_, "Specifies whether the alarm function is enabled.")),
          Some(alarmState(Alarm.State.Idle)),
          Some(alarmMode(Absolute))
        ).flatten ++
          limits(alarmLimits, metadataTemplate, hasSp = false, persistentInMaster)(ValueType.DurationValueType) :+
          ChildDefinition(
            TargetElement,
            new VariableDefinition(VariableMetadata("Reference to the monitoring target variable.")(ValueType.PathValueType), VariableValue(ParentReference / ParentReference / LidFunctionSubElements.OpenedDuration)(ValueType.PathValueType))),
        AlarmMonitorPattern
      )(ImmutableDomainActorFactoryProvider)
    )
  }

  /**
   * Like processValueAlarmMonitorModel but without delay, defer rates, live relative offsets or
   * timer, and without the setpoint and rate check. Limits are never persisted in master. Note
   * that the two templates come in the reverse order to the other builder, so positional callers
   * must watch the argument order.
   */
  def processValueAlarmMonitorModelFwBased[A : NumericValueType](
    alarmLimits: AlarmLimits[A],
    relativeOffsetsMetadataTemplate: DefaultVariableMetadata[A],
    metadataTemplate: DefaultVariableMetadata[A],
    enabledOpt: Option[Boolean] = None,
    optionalSP: Option[A] = None,
    minimumOffsetVariableDefinitionOpt: Option[VariableDefinition[A]] = None,
    mode: Mode.Symbol = Alarm.Mode.Absolute,
    extensions: Seq[ChildDefinition] = Seq.empty
  ): ChildDefinition = {
      ChildDefinition(
        AlarmMonitorElement,
        DomainDefinition(
          "Process value alarm specific parameters and state.",
          Seq(
            enabledOpt map (enabled(_, "Specifies whether the alarm function is enabled.")),
            Some(alarmState(Alarm.State.Idle)),
            Some(alarmMode(mode)),
            if (extensions.nonEmpty) Some(DefinitionsFactory.extensions(extensions)) else None
          ).flatten ++
            limits(alarmLimits, metadataTemplate, optionalSP.isDefined,persistentInMaster = false) ++
            relativeOffsetDefaults(alarmLimits, optionalSP, relativeOffsetsMetadataTemplate) ++
            minimumOffsetVariableDefinitionOpt.map(minimumOffset(_)),
          AlarmMonitorPattern
        )(ImmutableDomainActorFactoryProvider)
      )
  }

}
