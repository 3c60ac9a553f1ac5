/*
 * Builds the domain definition for a DO puzzle piece through `getDefinitionGeneric`. The method
 * resolves the DO function node in the unit realm and maps the HAL DO sensor's PV and calibration
 * state into the function block. It maps the block's mixer O2 concentration and flow outputs to
 * the mixer setpoints and attaches setpoint, PID and switching event creators. It then passes all
 * of these, with lenses into the control-function and PID state, to a
 * `DefaultPuzzlePieceDomainDefinition`. Subtypes supply `spLens` and may pass extra adaptions,
 * output mappings and event creators, which are appended after the built-in ones.
 */
package com.valsavel.bpc.fbs.puzzlepieces.definitions

import akka.actor.{ActorRef, ActorRefFactory}
import com.valsavel.bpc.fbs.api.puzzlepieces.definitions.PuzzlePieceDefinition
import com.renvaro.controller.common.informationmodel.binding.TypedPath
import com.renvaro.controller.common.informationmodel.constants.{FunctionElements, FunctionSubElements, UnitElements}
import com.renvaro.controller.common.informationmodel.events.EventSink
import com.renvaro.controller.common.informationmodel.imaccess.events.{EventCreator, SetpointChanged, SwitchingEvents}
import com.renvaro.controller.common.informationmodel.imaccess.{Adaption, IMaccess}
import com.renvaro.controller.common.informationmodel.structure.{CanonicalPath, ChildReference, Path}
import com.renvaro.controller.common.informationmodel.symbollists.State
import com.renvaro.controller.common.informationmodel.variables.{ValueType, VariableValue}
import com.renvaro.controller.utils.formatter.Formatter
import com.valsavel.bpc.fbs.DefaultPuzzlePieceDomainDefinition
import com.valsavel.bpc.fbs.api.PuzzlePieceFunction.ControlFunctionWithoutSP
import com.valsavel.bpc.fbs.api.puzzlepieces.{PuzzlePieceDomainDefinition, ValueInitializer}
import com.valsavel.bpc.fbs.instance.{DOGeneric, PID}
import com.valsavel.bpc.fbs.puzzlepieces.events.{BpcSwitchingEvents, PidChanged}
import com.valsavel.bpc.fbs.range.DefaultRangeSource
import com.valsavel.bpc.hal.api.paths.MFCPaths.Mixer
import com.valsavel.bpc.hal.api.paths.{MFCPaths, SCPaths}
import com.valsavel.bpc.informationmodel.api.mappings.PathMapping
import com.valsavel.bpc.informationmodel.mappings.Implicits._
import com.valsavel.bpc.realm._
import com.valsavel.bpc.sensor.api.paths.DOPaths
import com.valsavel.bpc.symbollists.DOCalibration
import com.valsavel.bpc.vvs.api.VesselVariantSelectionProvider
import monocle.macros.GenLens

object DOGenericPuzzlePieceDefinition {
  /**
   * Default node element under the unit's functions element; `functionNodeElement` returns it
   * unless a subtype overrides that method.
   */
  final def FunctionNodeElement: ChildReference = BpcDeviceRealm.DO.DOElement
}

import com.valsavel.bpc.fbs.puzzlepieces.definitions.DOGenericPuzzlePieceDefinition._

trait DOGenericPuzzlePieceDefinition extends PuzzlePieceDefinition[Double] {
  type InstanceCompanion <: DOGeneric

  /**
   * Not final, so a subtype can move the whole function tree: `doPath`, and every function block
   * path derived from it, is resolved from this element.
   */
  def functionNodeElement: ChildReference = FunctionNodeElement

  type PPState = PuzzlePieceFunctionCompanion.State

  /**
   * Default: no values are initialised for any unit realm; subtypes override to add initialisers.
   */
  def pathsToInitialise(unitRealm: BpcUnitRealm): Seq[ValueInitializer[_]] = Seq.empty

  /**
   * All three path groups are built from the same `Position` derived from the unit realm, so
   * sensor, mixer and stirrer paths always refer to one unit.
   */
  final protected[this] class HALPaths(unitRealm: BpcUnitRealm) {
    val mixer: Mixer = MFCPaths(Position.fromBpcUnitRealm(unitRealm)).submerse.mixer
    val stirrerPaths = new SCPaths(Position.fromBpcUnitRealm(unitRealm))
    val dOSensor: DOPaths = new DOPaths(Position.fromBpcUnitRealm(unitRealm), DOPaths.universalSensorIndex)
  }

  /**
   * Lens to the setpoint within the state; the built-in `RecentlyUsed` adaption uses it together
   * with `controlFunction.recentlyUsedSPs`.
   */
  protected[this] def spLens: monocle.Lens[PPState, VariableValue[Double]]

  final protected[this] def getDefinitionGeneric(infoModelRoot: ActorRef, unitRealm: BpcUnitRealm, service: ActorRefFactory,
   functionBlock: PuzzlePieceFunctionCompanion.DOFunctionBlock,
   imAccess: IMaccess[PPState],
   initialFunctionBlockState: PPState,
   additionalOutputMappings: Seq[PathMapping[_,_]],
   processPath: CanonicalPath,
   additionalAdaptions: Seq[Adaption[PPState, _, _]],
   imSources: Map[Path, Seq[DefaultRangeSource.InformationModel[Double]]],
   vesselVariantSelectionProvider: VesselVariantSelectionProvider,
   vesselVariantSources: Map[Path, Seq[DefaultRangeSource.Vessel[Double]]],
   additionalEventCreators: Seq[EventCreator[PPState]])
  (implicit eventSink: EventSink):
  PuzzlePieceDomainDefinition[Double, PPState] = {

    val halPaths = new HALPaths(unitRealm)
    // Root of every path below: `pv` and `state` sit directly under it, while the sensor inputs
    // and mixer outputs sit under its function block extension.
    val doPath = unitRealm.resolvePath(UnitElements.FunctionsElement / functionNodeElement)

    // Paths of the function block below the DO function node
    object FBSPaths {
      private val doFbsPath = doPath / FunctionSubElements.ExtensionsElement / BpcDeviceRealm.FBS.FunctionBlockElement
      private[this] val outputs: Path = doFbsPath / BpcDeviceRealm.FBS.OutputsElement
      private[this] val inputs: Path = doFbsPath / BpcDeviceRealm.FBS.InputsElement
      val pv = TypedPath[Double](doPath / FunctionSubElements.PVElement)(ValueType.DoubleValueType)
      val state = TypedPath[State.Symbol](doPath / FunctionSubElements.StateElement)(State.ValueType)
      /**
       * Calibration state is read from the `Sensor1` input of the function block, not from the DO
       * node itself.
       */
      val calState = TypedPath[DOCalibration.State.Symbol](inputs / BpcDeviceRealm.FBS.Sensor1Element / BpcDeviceRealm.FBS.CalibrationStateElement)(DOCalibration.State.ValueType)
      val flow = TypedPath[Double](outputs / BpcDeviceRealm.MFC.MixerElement / FunctionSubElements.FlowElement)(ValueType.DoubleValueType)
      val o2Conc = TypedPath[Double](outputs / BpcDeviceRealm.MFC.MixerElement / FunctionElements.O2ConcentrationElement)(ValueType.DoubleValueType)
    }

    import FBSPaths._

    // Sensor PV is copied to the DO node's `pv`, and the sensor calibration state to the block's
    // `Sensor1` calibration input.
    val inputMappings: Seq[PathMapping[_, _]] = Seq[PathMapping[_, _]](
      halPaths.dOSensor.PV :==> pv,
      halPaths.dOSensor.CalState :==> calState
    )

    // Built-in adaptions come first and `additionalAdaptions` after them. `CmdState` is given the
    // control function's `state` and `cmd` lenses.
    val adaptions: Seq[Adaption[PPState, _, _]] = Seq[Adaption[PPState, _, _]](
      Adaption.RecentlyUsed.default(spLens, GenLens[PPState](_.controlFunction).composeLens(GenLens[ControlFunctionWithoutSP[Double]](_.recentlyUsedSPs))),
      new Adaption.CmdState(
        GenLens[PPState](_.controlFunction).composeLens(GenLens[ControlFunctionWithoutSP[Double]](_.state)),
        GenLens[PPState](_.controlFunction).composeLens(GenLens[ControlFunctionWithoutSP[Double]](_.cmd)))
    ) ++ additionalAdaptions

    // Block output `o2Conc` drives the mixer's `XO2SP` setpoint and `flow` drives `FSP`; caller
    // mappings are appended.
    val outputMappings: Seq[PathMapping[_, _]] = Seq[PathMapping[_, _]](
      o2Conc :==> halPaths.mixer.XO2SP,
      flow :==> halPaths.mixer.FSP
    ) ++ additionalOutputMappings

    // Each creator is bound to the DO function path and the process path
    val DOGenericPPEvents = Seq[(CanonicalPath, CanonicalPath) => EventCreator[PPState]](
      SetpointChanged[Double, PPState](_, _)(ValueType.DoubleValueType, Formatter.DoubleFormatter),
      PidChanged[PPState](_, _),
      SwitchingEvents.ctrlOnOff[PPState](_, _),
      BpcSwitchingEvents.pidOnOff[PPState](_, _)
    ).map(_ (doPath, processPath))

    // The state lens passed here is `controlFunction.state`, the same field used by `CmdState`.
    // The two optional lenses reach the PID memory's `weightedIntegralPart` and `runtimeNanosOpt`.
    // The actor parameters carry the service factory, the information model root and the process
    // path that the event creators also received.
    new DefaultPuzzlePieceDomainDefinition[Double, PPState](
      PuzzlePieceDomainDefinition.IMAccessParams[Double, PPState](functionBlock,
        initialFunctionBlockState,
        imAccess,
        inputMappings,
        adaptions,
        outputMappings,
        GenLens[PPState](_.controlFunction).composeLens(GenLens[ControlFunctionWithoutSP[Double]](_.state)),
        vesselVariantSelectionProvider,
        imSources,
        vesselVariantSources,
        DOGenericPPEvents ++ additionalEventCreators,
        Some(GenLens[PPState](_.pid).composeLens(GenLens[PID.State[Double]](_.memory)).composeLens(GenLens[PID.Memory[Double]](_.weightedIntegralPart))),
        Some(GenLens[PPState](_.pid).composeLens(GenLens[PID.State[Double]](_.memory)).composeLens(GenLens[PID.Memory[Double]](_.runtimeNanosOpt)))),
      PuzzlePieceDomainDefinition.DomainActorParams(service,
        infoModelRoot,
        processPath))
  }

}
