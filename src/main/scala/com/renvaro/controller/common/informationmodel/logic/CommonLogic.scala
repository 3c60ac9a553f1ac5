/*
 * Builds named actor Props for the information-model functions, so a caller can start them as
 * child actors. Each helper returns a Seq of (actor name, Props) pairs, and each name is made from
 * the last path element plus a fixed suffix. commonNumericLogicProps is the main entry for numeric
 * functions: it joins a value transformation actor, an alarm monitor, setpoint and alarm-settings
 * monitors, and offset and calibration monitors when they are requested. The event-generating
 * monitors take the implicit EventSink and a formatter or localizer for their value type. The
 * companion object holds the default mappings from commands and state changes to event definitions
 * and expected states.
 */
package com.renvaro.controller.common.informationmodel.logic

import akka.actor.Props
import com.renvaro.controller.common.informationmodel.auth.SubjectId
import com.renvaro.controller.common.informationmodel.constants.{ AlarmMonitorElements, CalibrationElements, FunctionSubElements }
import com.renvaro.controller.common.informationmodel.events._
import com.renvaro.controller.common.informationmodel.internalmodel.InternalElements
import com.renvaro.controller.common.informationmodel.logic.alarm.{ ControlledFunctionAlarmMonitor, UncontrolledFunctionAlarmMonitor }
import com.renvaro.controller.common.informationmodel.logic.alarm.firmware.GeneralAlarmLogic
import com.renvaro.controller.common.informationmodel.realm.SystemRealm
import com.renvaro.controller.common.informationmodel.structure.{ CanonicalPath, ChildReference, Path }
import com.renvaro.controller.common.informationmodel.symbollists.{ Cmd, Lid, Mode, State }
import com.renvaro.controller.common.informationmodel.variables.ValueType._
import com.renvaro.controller.common.informationmodel.variables.{ NumericValueType, SimpleValueType, VariableMetadata }
import com.renvaro.controller.common.informationmodel.InformationModelComponent
import com.renvaro.controller.common.informationmodel.binding.BoundVariable
import com.renvaro.controller.utils.Unapply
import com.renvaro.controller.utils.formatter.Formatter
import com.renvaro.controller.utils.math.Precision
import com.renvaro.controller.utils.logging.LoggingComponent
import scala.concurrent.duration.FiniteDuration
import com.renvaro.controller.utils.formatter.Formatter._
import com.renvaro.controller.common.informationmodel.events.Events._

trait CommonLogic extends InformationModelComponent with LoggingComponent {

  /**
   * Handed as Some(threshold) to every Double path monitor built here (offset, Cal0, Cal1,
   * setpoint and alarm settings); EventGeneratingPathMonitorActor decides how it is applied.
   */
  private[this] val threshold = 0.0001d

  protected def recentlyUsedActorProps[A: SimpleValueType](functionPath: Path, systemPath: Path, precision: Precision[A]) =
    RecentlyUsedValuesActor.props[A](informationModelRoot, functionPath, systemPath, precision)

  /**
   * Overload that takes a SystemRealm instead of a system path, and also passes 10 and true
   * explicitly to RecentlyUsedValuesActor.props.
   */
  protected def recentlyUsedActorProps[A: SimpleValueType](functionPath: Path, systemRealm: SystemRealm, precision: Precision[A]) =
    RecentlyUsedValuesActor.props[A](informationModelRoot, functionPath, systemRealm, precision, 10, true)

  /**
   * A transformation actor with an empty transformation list, the same as transformationLogicProps
   * with both paths None.
   */
  protected def inwardLogicProps(functionPath: Path) =
    Props(new ValuesTransformationActor[Double](informationModelRoot, functionPath, Seq.empty)())

  /**
   * The block is Akka's by-name Props creator, so the BoundVariables below are built again for
   * each actor instance rather than shared between restarts. The transformation list holds the
   * calibration entry first and the offset entry second, and either may be absent.
   */
  protected def transformationLogicProps(functionPath: Path, calibrationPath: Option[CanonicalPath], offsetPath: Option[CanonicalPath]) = Props {
    val calibrationTransformation = calibrationPath.map { path =>
      // Cal0 is bound as the offset and Cal1 as the slope; note that CalibrationTransformationData
      // takes the slope before the offset.
      val CalibrationOffsetPath = path / CalibrationElements.Cal0Element
      val CalibrationSlopePath = path / CalibrationElements.Cal1Element
      CalibrationTransformationData(
        (functionPath / CalibrationElements.CalibrationElement).canonicalized,
        BoundVariable[Double](CalibrationSlopePath),
        BoundVariable[Double](CalibrationOffsetPath)
      )
    }.toList
    // Offset correction reads Cal0 under the offset node together with that node's Enabled flag,
    // so the actor can see whether the offset applies.
    val offsetTransformation = offsetPath.map { path =>
      val OffsetOffsetPath = path / CalibrationElements.Cal0Element
      val OffsetEnabledPath = path / FunctionSubElements.EnabledElement
      OffsetTransformationData(
        (functionPath / CalibrationElements.OffsetElement).canonicalized,
        BoundVariable[Double](OffsetOffsetPath),
        BoundVariable[Boolean](OffsetEnabledPath)
      )
    }
    new ValuesTransformationActor[Double](informationModelRoot, functionPath, calibrationTransformation ++ offsetTransformation)()
  }

  /**
   * Returns the offset path monitor followed by the offset-enabled monitor. For a function path
   * ending in Temp, the first actor is named TempOffsetPathMonitor, and the values are handled as
   * Double with DoubleFormatter whatever A is.
   */
  protected def offsetMonitorProps[A: NumericValueType](functionPath: CanonicalPath, functionName: String)(implicit eventSink: EventSink) = {
    val actorNamePrefix = functionPath.last.toString
    Seq(
      (actorNamePrefix + "OffsetPathMonitor") -> EventGeneratingPathMonitorActor.offsetPathMonitorProps(
        functionName,
        informationModelRoot,
        functionPath,
        Some(threshold)
      )(
        DoubleValueType,
        RemoteAwareLocalizer.simpleValueTypeLocalizer(DoubleValueType, DoubleFormatter),
        eventSink
      )
    ) ++ offsetEnabledStateLogicProps(functionPath, s"$functionName")
  }

  /**
   * Two monitors, one for Cal0 and one for Cal1 under the function path, named with the
   * Cal0PathMonitor and Cal1PathMonitor suffixes and typed as Double.
   */
  protected def calibrationMonitorProps[A: NumericValueType](functionPath: CanonicalPath, functionName: String)(implicit eventSink: EventSink) = {
    val actorNamePrefix = functionPath.last.toString
    Seq(
      (actorNamePrefix + "Cal0PathMonitor") -> EventGeneratingPathMonitorActor.cal0PathMonitorProps(
        functionName,
        informationModelRoot,
        functionPath,
        Some(threshold)
      )(
        DoubleValueType,
        RemoteAwareLocalizer.simpleValueTypeLocalizer(DoubleValueType, DoubleFormatter),
        eventSink
      ),
      (actorNamePrefix + "Cal1PathMonitor") -> EventGeneratingPathMonitorActor.cal1PathMonitorProps(
        functionName,
        informationModelRoot,
        functionPath,
        Some(threshold)
      )(
        DoubleValueType,
        RemoteAwareLocalizer.simpleValueTypeLocalizer(DoubleValueType, DoubleFormatter),
        eventSink
      )
    )
  }

  /**
   * Result order is: transformation logic, alarm monitor, setpoint monitor, two alarm-settings
   * monitors, then the offset monitors and calibration monitors when the flags are set. upTimePath
   * is used only by the controlled alarm monitor, and internalAlarmFunctionPath replaces both
   * standard alarm monitors when given.
   */
  protected def commonNumericLogicProps[A: NumericValueType: LocalizerFromMetadata](functionPath: CanonicalPath, needsCalibration: Boolean, needsOffset: Boolean, hasSp: Boolean, functionName: String,
    pvMetadata: VariableMetadata[A], upTimePath: CanonicalPath = Path.empty, internalAlarmFunctionPath: Option[CanonicalPath] = None)(implicit eventSink: EventSink) = {

    // The path handed on is functionPath / Calibration, which is the same node
    // transformationLogicProps writes to, so Cal0 and Cal1 are read from beneath it.
    val (calibrationPath, optionalCalibrationMonitorProps) = if (needsCalibration)
      (Some((functionPath / CalibrationElements.CalibrationElement).canonicalized), calibrationMonitorProps[A](functionPath, functionName))
    else (None, Seq.empty)

    val (offsetPath, optionalOffsetMonitorProps) = if (needsOffset)
      (Some((functionPath / CalibrationElements.OffsetElement).canonicalized), offsetMonitorProps[A](functionPath, functionName))
    else (None, Seq.empty)

    // Fractional digits for setpoint and alarm-settings localizing: metadata with Some(2) gives 2,
    // and None falls back to 1.
    val pvDigits: Int = pvMetadata.fractionalDigits.getOrElse(1)

    val actorNamePrefix = functionPath.last.toString

    calibrationLogic[A](functionPath, calibrationPath, offsetPath, actorNamePrefix) ++
      alarmMonitor[A](functionPath, hasSp, functionName, pvMetadata, actorNamePrefix, internalAlarmFunctionPath, upTimePath) ++
      spPathMonitorProps(functionPath, functionName, pvDigits) ++
      alarmSettingsPathMonitorProps(functionPath, functionName, pvDigits) ++
      optionalOffsetMonitorProps ++
      optionalCalibrationMonitorProps
  }

  /**
   * Always yields exactly one entry; with both paths None the actor runs with no transformations.
   */
  private def calibrationLogic[A: NumericValueType: LocalizerFromMetadata](functionPath: CanonicalPath, calibrationPath: Option[CanonicalPath], offsetPath: Option[CanonicalPath], actorNamePrefix: String): Seq[(String, Props)] = {
      Seq(
        (actorNamePrefix + "CalibrationLogic") -> transformationLogicProps(functionPath, calibrationPath, offsetPath)
      )
  }

  protected def alarmMonitor[A: NumericValueType: LocalizerFromMetadata](functionPath: CanonicalPath, hasSp: Boolean, functionName: String,
    pvMetadata: VariableMetadata[A], actorNamePrefix: String, internalAlarmFunctionPath: Option[CanonicalPath] = None, upTimePath: CanonicalPath = Path.empty): Seq[(String, Props)] = {
    // fold takes the None case first. With an internal alarm path, GeneralAlarmLogic reads the
    // AlarmState element under that path. Otherwise a function with a setpoint gets the controlled
    // monitor and one without gets the uncontrolled monitor.
    val monitorProps = internalAlarmFunctionPath.fold[Props](
      if (hasSp) {
        ControlledFunctionAlarmMonitor.props[A](upTimePath, informationModelRoot, functionPath, functionName, pvMetadata)
      } else {
        UncontrolledFunctionAlarmMonitor.props[A](informationModelRoot, functionPath, functionName, pvMetadata)
      }) { path => GeneralAlarmLogic.props(informationModelRoot, (path / InternalElements.AlarmStateElement).canonicalized, functionPath, functionName, pvMetadata) }

    Seq(
      (actorNamePrefix + "AlarmMonitor") -> monitorProps
    )
  }

  protected def enabledStateLogicProps(functionPath: Path, functionName: String)(implicit eventSink: EventSink) = {

    // a timer function is prefixed with the name of the function two levels above it
    val actorNamePrefix = functionPath.last match {
      // For a path ending A / B / <timer element>, the prefix is A followed by the timer element's
      // name, which needs at least two elements above the timer element.
      case FunctionSubElements.TimerFunctionElement => functionPath.init.init.last.toString + functionPath.last.toString
      case _                                        => functionPath.last.toString
    }
    Seq(
      (actorNamePrefix + "EnabledPathMonitor") -> EventGeneratingPathMonitorActor.enabledStatePathMonitorProps(
        functionName,
        informationModelRoot,
        functionPath
      )(
        BooleanValueType,
        BooleanFormatter,
        eventSink
      )
    )
  }

  /**
   * The name joins the parent and the function element, while the monitor watches the Offset node
   * beneath the function path.
   */
  protected def offsetEnabledStateLogicProps(functionPath: Path, functionName: String)(implicit eventSink: EventSink) = {

    val actorNamePrefix = functionPath.init.last.toString + functionPath.last.toString
    val offsetPath = functionPath / CalibrationElements.OffsetElement
    Seq(
      (actorNamePrefix + "EnabledPathMonitor") -> EventGeneratingPathMonitorActor.offsetEnabledStatePathMonitorProps(
        functionName,
        informationModelRoot,
        offsetPath
      )(
        BooleanValueType,
        BooleanFormatter,
        eventSink
      )
    )
  }

  /**
   * Only the timeout mapping is required; the state and command event mappings default to the
   * companion's controlled-function definitions.
   */
  protected def functionCmdStateLogicProps(functionPath: Path, functionName: String, timeoutForCmdPF: PartialFunction[Cmd.Symbol, FiniteDuration],
    eventDefForStatePF: PartialFunction[(State.Symbol, State.Symbol), EventDefinition1[String]] = CommonLogic.defaultControlledFunctionEventDefForStatePF,
    eventDefForCmdPF: PartialFunction[Cmd.Symbol, EventDefinition1[String]] = CommonLogic.defaultControlledFunctionEventDefForCmdPF)(implicit eventSink: EventSink) = {

    val actorNamePrefix = functionPath.last.toString

    // Curries an event definition so that the subject id can be given later by the monitor; the
    // function name and canonical path are fixed here.
    val makeCreateFct: (EventDefinition1[String] => SubjectId => Event) = eventDef => subjectId => eventDef(functionName, functionPath.canonicalized, Some(subjectId))

    // Composing with andThen keeps each partial function's domain, so a state change or command
    // with no event definition yields no event factory. Cmd.Nothing is passed as the command value
    // with no action.
    Seq(
      (actorNamePrefix + "CmdStatePathMonitor") -> com.renvaro.controller.common.informationmodel.logic.CmdStateEventGeneratingPathMonitor.props[Cmd.type, State.type, Cmd.Symbol, State.Symbol](
        functionName,
        functionPath.canonicalized,
        informationModelRoot,
        Unapply(Cmd.unapply _),
        Unapply(State.unapply _),
        Cmd.Nothing,
        CommonLogic.expectedStateForCommandPF,
        eventDefForStatePF andThen makeCreateFct,
        eventDefForCmdPF andThen makeCreateFct,
        timeoutForCmdPF
      )
    )
  }

  protected def lidCmdStateLogicProps(functionPath: Path, functionName: String, timeoutForLidCmdPF: PartialFunction[Lid.Cmd.Symbol, FiniteDuration])(implicit eventSink: EventSink) = {

    val actorNamePrefix = functionPath.last.toString

    val makeCreateFct: (EventDefinition1[String] => SubjectId => Event) = eventDef => subjectId => eventDef(functionName, functionPath.canonicalized, Some(subjectId))

    // Unlock is expected to end in Closed, not Opened.
    val expectedStateForCommandPF: PartialFunction[Lid.Cmd.Symbol, Lid.State.Symbol] = {
      case Lid.Cmd.Lock   => Lid.State.Locked
      case Lid.Cmd.Unlock => Lid.State.Closed
    }

    // Any change into Opened or Locked is reported, but a change into Closed is mapped only from
    // Locked, as unlocked; other arrivals at Closed are left to the generic close event passed
    // separately.
    val eventDefForStatePF: PartialFunction[(Lid.State.Symbol, Lid.State.Symbol), EventDefinition1[String]] = {
      case (_, Lid.State.Opened)                => lidStateChangedToOpen
      case (_, Lid.State.Locked)                => lidStateChangedToLocked
      case (Lid.State.Locked, Lid.State.Closed) => lidStateChangedToUnlocked
    }

    val closeEventDef: GenericEventDefinition = lidStateChangedToCloseGeneric

    val eventDefForCmdPF: PartialFunction[Lid.Cmd.Symbol, EventDefinition1[String]] = {
      case Lid.Cmd.Lock   => lidStateChangedToLockIntention
      case Lid.Cmd.Unlock => lidStateChangedToUnlockIntention
    }

    Seq(
      (actorNamePrefix + "LidCmdStatePathMonitor") -> LidCmdStateEventGeneratingPathMonitor.props[Lid.Cmd.type, Lid.State.type, Lid.Cmd.Symbol, Lid.State.Symbol](
        functionName,
        functionPath.canonicalized,
        informationModelRoot,
        Unapply(Lid.Cmd.unapply _),
        Unapply(Lid.State.unapply _),
        Lid.Cmd.Nothing,
        expectedStateForCommandPF,
        eventDefForStatePF andThen makeCreateFct,
        closeEventDef,
        eventDefForCmdPF andThen makeCreateFct,
        timeoutForLidCmdPF
      )
    )
  }

  /**
   * Watches the function's operation mode, typed and formatted with the Mode symbol list.
   */
  protected def operationModeLogicProps(functionPath: Path, functionName: String)(implicit eventSink: EventSink) = {

    val actorNamePrefix = functionPath.last.toString
    Seq(
      (actorNamePrefix + "FunctionModePathMonitor") -> EventGeneratingPathMonitorActor.operationModePathMonitorProps(
        functionName,
        informationModelRoot,
        functionPath
      )(
        Mode.ValueType,
        Mode.Symbol.formatter,
        eventSink
      )
    )
  }

  /**
   * Unlike operationModeLogicProps, this mode monitor uses the State symbol list's value type and
   * formatter.
   */
  protected def chamberlightModeLogicProps(functionPath: Path, functionName: String)(implicit eventSink: EventSink) = {

    val actorNamePrefix = functionPath.last.toString
    Seq(
      (actorNamePrefix + "ModePathMonitor") -> EventGeneratingPathMonitorActor.chamberlightModePathMonitorProps(
        functionName,
        informationModelRoot,
        functionPath
      )(
        State.ValueType,
        State.Symbol.formatter,
        eventSink
      )
    )
  }

  protected def spPathMonitorProps(functionPath: CanonicalPath, functionName: String, digits: Int)(implicit eventSink: EventSink) = {

    // The localizer uses the digit count from the process value metadata, and the implicit is also
    // passed explicitly below.
    implicit val remoteAwareLocalizer = new RemoteAwareLocalizer.DoubleRemoteAwareLocalizer(digits)

    Seq(
      (functionPath.last + "SPPathMonitor") -> EventGeneratingPathMonitorActor.spPathMonitorProps(
        functionName,
        informationModelRoot,
        functionPath,
        Some(threshold)
      )(
        DoubleValueType,
        remoteAwareLocalizer,
        eventSink
      )
    )
  }

  /**
   * One monitor watches the alarm limits on the function path itself, and a second watches the
   * Boolean enabled flag on the AlarmMonitor element beneath it.
   */
  protected def alarmSettingsPathMonitorProps(functionPath: CanonicalPath, functionName: String, digits: Int)(implicit eventSink: EventSink) = {

    implicit val remoteAwareLocalizer = new RemoteAwareLocalizer.DoubleRemoteAwareLocalizer(digits)

    Seq(
      (functionPath.last + "AlarmSettings") -> EventGeneratingPathMonitorActor.alarmSettingsPathMonitorProps(
        functionName,
        informationModelRoot,
        functionPath,
        Some(threshold)
      )(
        DoubleValueType,
        remoteAwareLocalizer,
        eventSink
      ),
      (functionPath.last + "AlarmEnabledState") -> EventGeneratingPathMonitorActor.alarmEnabledStatePathMonitorProps(
        functionName,
        informationModelRoot,
        functionPath / AlarmMonitorElements.AlarmMonitorElement
      )(
        BooleanValueType,
        BooleanFormatter,
        eventSink
      )
    )
  }

  /**
   * Unlike the other helpers, the prefix starts with functionName before the last path element.
   * Both monitors sit under the Alarms element, and the settings are typed as durations.
   */
  protected def doorOpenedAlarmSettingsPathMonitorProps(functionPath: CanonicalPath, functionName: String)(implicit eventSink: EventSink) = {

    val actorNamePrefix = functionName + functionPath.last.toString
    implicit val remoteAwareLocalizer = RemoteAwareLocalizer.DurationRemoteAwareLocalizer
    Seq(
      (actorNamePrefix + "AlarmSettings") -> EventGeneratingPathMonitorActor.doorAlarmSettingsPathMonitorProps(
        functionName,
        informationModelRoot,
        functionPath / FunctionSubElements.AlarmsElement
      )(
        DurationValueType,
        remoteAwareLocalizer,
        eventSink
      ),
      (actorNamePrefix + "AlarmEnabledState") -> EventGeneratingPathMonitorActor.alarmEnabledStatePathMonitorProps(
        functionName,
        informationModelRoot,
        functionPath / FunctionSubElements.AlarmsElement / AlarmMonitorElements.AlarmMonitorElement
      )(
        BooleanValueType,
        BooleanFormatter,
        eventSink
      )
    )
  }

  /**
   * Watches a notification channel's Boolean enabled flag and names the actor after the channel's
   * last path element.
   */
  protected def notificationChannelEnabledLogicProps(channelPath: Path, channelName: String)(implicit eventSink: EventSink) = {
    val actorNamePrefix = channelPath.last.toString
    Seq(
      (actorNamePrefix + "EnabledPathMonitor") -> EventGeneratingPathMonitorActor.notificationChannelEnabledPathMonitorProps(
        channelName,
        informationModelRoot,
        channelPath
      )(
        BooleanValueType,
        Formatter.BooleanFormatter,
        eventSink
      )
    )
  }

}

/**
 * Shared default mappings used by functionCmdStateLogicProps and reachable by callers that want to
 * extend them.
 */
object CommonLogic {

  /**
   * Only the new state of the (previous, new) pair is matched, so each change into On, Off or
   * Error produces an event whatever the previous state was.
   */
  val defaultControlledFunctionEventDefForStatePF: PartialFunction[(State.Symbol, State.Symbol), EventDefinition1[String]] = {
    case (_, State.On)    => controllerFunctionTurnedOn
    case (_, State.Off)   => controlledFunctionTurnedOff
    case (_, State.Error) => controlledFunctionError
  }

  val defaultControlledFunctionEventDefForCmdPF: PartialFunction[Cmd.Symbol, EventDefinition1[String]] = {
    case Cmd.Start => controllerFunctionTurnedOnIntention
    case Cmd.Stop  => controllerFunctionTurnedOffIntention
  }

  /**
   * The state a command should lead to; a command outside Start and Stop has no expected state.
   */
  val expectedStateForCommandPF: PartialFunction[Cmd.Symbol, State.Symbol] = {
    case Cmd.Start => State.On
    case Cmd.Stop  => State.Off
  }
}
