/*
 * Builds the start-up parameter maps for the pump, DO sensor, pH sensor and MFC actors, with one
 * entry per device path for each position in Position.all. For pumps and sensors it wraps
 * IMAccessActor.Parameters in a factory keyed by an optional procedural context. That factory
 * goes, together with a state machine, an initial state and the active-program run path, into
 * IMAccessWithStateMachineActor.Parameters. MFC entries instead pair a fixed
 * IMAccessActor.Parameters with the matching internal path in MFCForwardingActor.Parameters. Each
 * method ends with toMap, so a repeated path key keeps only its last entry.
 */
package com.valsavel.bpc.hal

import akka.actor.ActorRef
import com.renvaro.controller.common.informationmodel.config.InformationmodelConfigComponent
import com.renvaro.controller.common.informationmodel.constants.{ActiveProgramElements, ProgrammingElements, UnitElements}
import com.renvaro.controller.common.informationmodel.events.EventSink
import com.renvaro.controller.common.informationmodel.imaccess.IMAccessActor
import com.renvaro.controller.common.informationmodel.imaccess.Adaption.RecentlyUsed
import com.renvaro.controller.common.informationmodel.structure.CanonicalPath
import com.renvaro.controller.common.informationmodel.ui.localization.ItemLocalizationComponent
import com.renvaro.controller.utils.logging.{Logger, LoggerFactory}
import com.valsavel.bpc.hal.access.mfc.MFCAccess
import com.valsavel.bpc.hal.api.paths.MFCPaths
import com.valsavel.bpc.hal.components.MFCForwardingActor
import com.valsavel.bpc.hal.components.mfc.MFC
import com.valsavel.bpc.hal.events.{PumpCalibrated, SensorAdjusted, SensorCalibrated}
import com.valsavel.bpc.informationmodel.IMAccessWithStateMachineActor
import com.valsavel.bpc.pump.api.access.PumpIMAccess
import com.valsavel.bpc.pump.api.data.PumpData
import com.valsavel.bpc.pump.api.paths.PumpPaths
import com.valsavel.bpc.pump.PumpStateMachine
import com.valsavel.bpc.realm.Position
import com.valsavel.bpc.sensor.api.access.dosensor.DOSensorIMAccess
import com.valsavel.bpc.sensor.api.access.phsensor.PHSensorIMAccess
import com.valsavel.bpc.sensor.api.data.{DOSensor, PHSensor}
import com.valsavel.bpc.sensor.api.paths.{DOPaths, PHPaths}
import com.valsavel.bpc.sensor.dissolvedoxygen.DOSensorStateMachine
import com.valsavel.bpc.sensor.ph.PHSensorStateMachine
import com.valsavel.bpc.synch.mappings.{DOSensorMappings, PumpMappings}
import monocle.macros.GenLens

object HalForwardingActors {

  /**
   * Shared by every pump entry: each RecentlyUsed.default pairs a lens onto a value in
   * calibrationAndPriming (vsp, fsp, mediumDensity) with the lens onto that value's recently-used
   * list, and the three pairs differ only in which fields they reach.
   */
  private[this] val recentlyUsedAdaptions: Seq[RecentlyUsed[PumpData, Double]] = Seq(
    RecentlyUsed.default(
      GenLens[PumpData](_.calibrationAndPriming) composeLens GenLens[PumpData.MainMode.CalibrationAndPriming](_.vsp),
      GenLens[PumpData](_.calibrationAndPriming) composeLens GenLens[PumpData.MainMode.CalibrationAndPriming](_.recentlyUsedVSPs)),
    RecentlyUsed.default(
      GenLens[PumpData](_.calibrationAndPriming) composeLens GenLens[PumpData.MainMode.CalibrationAndPriming](_.fsp),
      GenLens[PumpData](_.calibrationAndPriming) composeLens GenLens[PumpData.MainMode.CalibrationAndPriming](_.recentlyUsedFSPs)),
    RecentlyUsed.default(
      GenLens[PumpData](_.calibrationAndPriming) composeLens GenLens[PumpData.MainMode.CalibrationAndPriming](_.mediumDensity),
      GenLens[PumpData](_.calibrationAndPriming) composeLens GenLens[PumpData.MainMode.CalibrationAndPriming](_.recentlyUsedMediumDensity)))

  /**
   * The imports are scoped to this method so the element names stay local; the result is unit /
   * ProgrammingElement / ActiveProgramElement / RunElement, handed as activeProgramRunPathPath to
   * every pump and sensor entry of that unit.
   */
  private def activeProgramRunPathPath(unit: CanonicalPath): CanonicalPath = {
    import UnitElements._
    import ProgrammingElements._
    import ActiveProgramElements._

    unit / ProgrammingElement / ActiveProgramElement / RunElement
  }

  /**
   * The for-comprehension flattens over positions and their pump paths, so the map holds as many
   * entries as allForPositionForMSP yields across all positions, keyed by each PumpPaths value.
   */
  def pumps(informationModelRoot: ActorRef, loggerFactory: LoggerFactory, eventSink: EventSink)(implicit informationmodelConfig: InformationmodelConfigComponent#InformationmodelConfig, localization: ItemLocalizationComponent#ItemLocalization)
  : Map[PumpPaths, IMAccessWithStateMachineActor.Parameters[PumpData]] = {
    (for {
      position <- Position.all
      halPaths <- PumpPaths.allForPositionForMSP(position)
    } yield {
      // the event creators depend on the procedural context the actor runs in
      val imAccessActorParameters = new IMAccessWithStateMachineActor.IMAAParametersFromProceduralContext[PumpData] {
        // Each call builds fresh Parameters whose only event creator, PumpCalibrated, is bound to
        // the given context, so the same pump gets different event creators for None and for a
        // concrete path.
        override def apply(proceduralContextOpt: Option[CanonicalPath]): IMAccessActor.Parameters[PumpData] =
          new IMAccessActor.Parameters(
            basePath = halPaths.basePath.canonicalized,
            domain = PumpIMAccess.forMSP(halPaths.position, halPaths.drawerIndex, halPaths.pumpIndex),
            recentlyUsedAdaptions = recentlyUsedAdaptions,
            eventCreators = Seq(PumpCalibrated(proceduralContextOpt, halPaths)), eventSink = eventSink)
      }

      // The state machine is built from imAccessActorParameters(None), so its parameters carry the
      // context-free event creator, while the factory itself is passed on separately as
      // imAccessActorParameters.
      val parameters = IMAccessWithStateMachineActor.Parameters[PumpData](
        imAccessActorParameters = imAccessActorParameters,
        informationModel = informationModelRoot,
        initialSubState = PumpData.initial,
        stateMachine = new PumpStateMachine(imAccessActorParameters(None), halPaths, loggerFactory(s"PumpStateMachine_Pump${halPaths.locationName}")),
        initialStateMachineControlledPathMappings = PumpMappings.stateMachineControlledMappings(halPaths.position, halPaths.drawerIndex, halPaths.pumpIndex),
        activeProgramRunPathPath = activeProgramRunPathPath(position.unit), eventSink = eventSink)
      // Keyed by the full PumpPaths value, which carries position, drawer and pump index.
      halPaths -> parameters
    }).toMap
  }

  /**
   * Unlike the other builders this one takes an implicit Logger, because DOSensor.initial and the
   * DO mappings both need one explicitly.
   */
  def doSensors(informationModelRoot: ActorRef, loggerFactory: LoggerFactory,  eventSink: EventSink)(implicit logger: Logger, localization: ItemLocalizationComponent#ItemLocalization)
  : Map[DOPaths, IMAccessWithStateMachineActor.Parameters[DOSensor]] = {
    // locally only evaluates the enclosed expression, so the result is the same as the bare
    // parentheses used by the other builders.
    locally(for {
      position <- Position.all
    } yield {
      // Exactly one DO sensor per position, always at the universal sensor index.
      val halPaths = DOPaths(position, DOPaths.universalSensorIndex)

      val imAccessActorParameters = new IMAccessWithStateMachineActor.IMAAParametersFromProceduralContext[DOSensor] {
        // Binds the single SensorCalibrated.doSensor event creator to the given context; no
        // recently-used adaptions apply to DO sensors.
        override def apply(proceduralContextOpt: Option[CanonicalPath]): IMAccessActor.Parameters[DOSensor] =
          new IMAccessActor.Parameters(
            basePath = halPaths.basePath.canonicalized,
            domain = DOSensorIMAccess.forMSP(position),
            recentlyUsedAdaptions = Seq.empty,
            eventCreators = Seq(SensorCalibrated.doSensor(proceduralContextOpt, halPaths)), eventSink = eventSink)
      }

      // The initial path mappings are chosen from the sensor technology held in DOSensor.initial,
      // so they follow whatever technology that initial state starts with rather than a later one.
      val parameters = IMAccessWithStateMachineActor.Parameters[DOSensor](
        imAccessActorParameters = imAccessActorParameters,
        informationModel = informationModelRoot,
        initialSubState = DOSensor.initial(logger),
        stateMachine = new DOSensorStateMachine(imAccessActorParameters(None), halPaths, loggerFactory(s"DOStateMachine_Sensor${position.name("")}")),
        initialStateMachineControlledPathMappings = DOSensorMappings.sensorTechnologyBasedMappings(position, DOPaths.universalSensorIndex, DOSensor.initial(logger).sensorTechnology.value)(logger),
        activeProgramRunPathPath = activeProgramRunPathPath(position.unit), eventSink = eventSink)
      halPaths -> parameters
    }).toMap
  }

  /**
   * Like doSensors, this yields one sensor per position at the universal index, but it needs only
   * the implicit localization.
   */
  def phSensors(informationModelRoot: ActorRef, loggerFactory: LoggerFactory, eventSink: EventSink)(implicit localization: ItemLocalizationComponent#ItemLocalization)
  : Map[PHPaths, IMAccessWithStateMachineActor.Parameters[PHSensor]] = {
    (for {
      position <- Position.all
    } yield {
      val halPaths = PHPaths(position, PHPaths.universalSensorIndex)

      val imAccessActorParameters = new IMAccessWithStateMachineActor.IMAAParametersFromProceduralContext[PHSensor] {
        // Two event creators are bound to the context here, calibration and adjustment, so both
        // kinds of pH event carry the same procedural context.
        override def apply(proceduralContextOpt: Option[CanonicalPath]): IMAccessActor.Parameters[PHSensor] =
          new IMAccessActor.Parameters(
            basePath = halPaths.basePath.canonicalized,
            domain = PHSensorIMAccess.forMsp(position),
            recentlyUsedAdaptions = Seq.empty,
            eventCreators = Seq(SensorCalibrated.phSensor(proceduralContextOpt, halPaths), SensorAdjusted.phSensor(proceduralContextOpt, halPaths)),
            eventSink = eventSink)
      }

      // The pH state machine starts with no machine-controlled path mappings, unlike pumps and DO
      // sensors.
      val parameters = IMAccessWithStateMachineActor.Parameters[PHSensor](
        imAccessActorParameters = imAccessActorParameters,
        informationModel = informationModelRoot,
        initialSubState = PHSensor.initial,
        stateMachine = new PHSensorStateMachine(imAccessActorParameters(None), halPaths, loggerFactory(s"PHStateMachine_Sensor${position.name("")}")),
        initialStateMachineControlledPathMappings = Seq.empty,
        activeProgramRunPathPath = activeProgramRunPathPath(position.unit), eventSink = eventSink)
      halPaths -> parameters
    }).toMap
  }

  /**
   * Each position yields two entries, submerse and overlay, each pairing the HAL path with the
   * internal path of the same name and a description string passed to MFCAccess.domain.
   */
  def mfc(informationModelRoot: ActorRef, loggerFactory: LoggerFactory, eventSink: EventSink): Map[MFCPaths.Mfc, MFCForwardingActor.Parameters] =
    (for {
      position <- Position.all
      (hal, internal, description) <- Seq(
        (MFCPaths(position).submerse, com.valsavel.bpc.synch.paths.internal.MFCPaths(position).submerse, "MFC Submerse"),
        (MFCPaths(position).overlay, com.valsavel.bpc.synch.paths.internal.MFCPaths(position).overlay, "MFC Overlay"))
    } yield {
      // A plain Parameters value with no procedural-context factory, because MFC entries have no
      // event creators that could depend on a context.
      val imAccessActorParameters =
        IMAccessActor.Parameters(
          basePath = hal.basePath.canonicalized,
          domain = MFCAccess.domain(description, internal.basePath),
          recentlyUsedAdaptions = Seq.empty,
          eventCreators = Seq.empty,
          eventSink = eventSink)

      // pathToIIM takes the internal base path, the same one given to MFCAccess.domain, so the
      // domain and the forwarding target point at one internal MFC.
      val parameters =
        MFCForwardingActor.Parameters(
          imAccessActorParameters = imAccessActorParameters,
          informationModel = informationModelRoot,
          initialSubState = MFC.initial,
          pathToIIM = internal.basePath,
          eventSink = eventSink)

      // Keyed by the HAL-side Mfc path; the internal path appears only inside the parameters.
      hal -> parameters
    }).toMap
}
