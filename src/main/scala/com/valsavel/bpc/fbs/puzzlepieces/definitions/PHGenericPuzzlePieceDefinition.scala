/*
 * Builds the domain definition for a generic pH control function by connecting sensor and
 * base-pump hardware paths to the function block's information-model paths. It also defines lenses
 * into the pH state and combines them with adaptions, output mappings and event creators into a
 * DefaultPuzzlePieceDomainDefinition. pathsToInitialise seeds the base pump's dispense mode.
 * getDefinitionGeneric is the entry point: implementers pass their function block, initial state
 * and extra mappings, adaptions and event creators, and each extra sequence is appended after the
 * generic entries built here.
 */
package com.valsavel.bpc.fbs.puzzlepieces.definitions

import _root_.com.valsavel.bpc.fbs.puzzlepieces.events._
import _root_.com.valsavel.bpc.informationmodel.mappings.Implicits._

import akka.actor.{ActorRef, ActorRefFactory}
import com.renvaro.controller.common.informationmodel.binding.TypedPath
import com.renvaro.controller.common.informationmodel.constants.FunctionSubElements
import com.renvaro.controller.common.informationmodel.constants.UnitElements
import com.renvaro.controller.common.informationmodel.events.EventSink
import com.renvaro.controller.common.informationmodel.imaccess.Adaption.{AutoClamp, CmdState, RecentlyUsed}
import com.renvaro.controller.common.informationmodel.imaccess.common.data.ValueWithRange
import com.renvaro.controller.common.informationmodel.imaccess.events.SetpointChanged
import com.renvaro.controller.common.informationmodel.imaccess.events.SwitchingEvents
import com.renvaro.controller.common.informationmodel.imaccess.events.EventCreator
import com.renvaro.controller.common.informationmodel.imaccess.{Adaption, IMaccess}
import com.renvaro.controller.common.informationmodel.structure.CanonicalPath
import com.renvaro.controller.common.informationmodel.structure.ChildReference
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.symbollists.{Cmd, State}
import com.renvaro.controller.common.informationmodel.variables.VariableValue
import com.renvaro.controller.utils.lenses.UtilityLenses
import com.valsavel.bpc.constants.BpcElements
import com.valsavel.bpc.fbs.DefaultPuzzlePieceDomainDefinition
import com.valsavel.bpc.fbs.api.puzzlepieces.PuzzlePieceDomainDefinition.{DomainActorParams, IMAccessParams}
import com.valsavel.bpc.fbs.api.puzzlepieces.{PuzzlePieceDomainDefinition, ValueInitializer}
import com.valsavel.bpc.fbs.api.{FunctionBlock, PuzzlePieceFunction}
import com.valsavel.bpc.fbs.instance.Cascade.PointWithRange
import com.valsavel.bpc.fbs.instance._
import com.valsavel.bpc.fbs.range.DefaultRangeSource
import com.valsavel.bpc.informationmodel.VariableValueOrdering._
import com.valsavel.bpc.informationmodel.api.mappings.PathMapping
import com.valsavel.bpc.informationmodel.mappings.Conversions
import com.valsavel.bpc.pump.api.paths.PumpPaths
import com.valsavel.bpc.realm.{BpcDeviceRealm, BpcUnitRealm, Position}
import com.valsavel.bpc.sensor.api.paths.PHPaths
import com.valsavel.bpc.symbollists.{DispenseMode, PHCalibration}
import com.valsavel.bpc.symbollists.PumpSymbollists.{State => PumpState}
import com.valsavel.bpc.vvs.api.VesselVariantSelectionProvider
import monocle.PLens

//noinspection TypeAnnotation
trait PHGenericPuzzlePieceDefinition[PH <: PHGeneric] {
  import BpcDeviceRealm.PH._
  import FunctionSubElements._
  import UtilityLenses._
  import BpcDeviceRealm.FBS._

  /**
   * Final and forwarded to the companion object, so code without a trait instance resolves the
   * same child element under the unit's Functions node.
   */
  final def functionNodeElement = PHGenericPuzzlePieceDefinition.FunctionNodeElement

  /**
   * Builds a new PumpPaths on every call, always at drawer index 2 and pump index 2 of the
   * position derived from the unit realm; pathsToInitialise, the input mappings and the output
   * mappings all address this same pump.
   */
  protected[this] def basePumpHal(unitRealm: BpcUnitRealm) = new PumpPaths(Position.fromBpcUnitRealm(unitRealm), drawerIndex = 2, pumpIndex = 2)

  /**
   * Returns a single initializer that writes DispenseMode.Flow into the base pump's Mode; the
   * pump's FlowSP is the setpoint written by pumpMappings.
   */
  def pathsToInitialise(unitRealm: BpcUnitRealm) : Seq[ValueInitializer[_]] = {
    Seq(
      new ValueInitializer(basePumpHal(unitRealm).Mode, VariableValue[DispenseMode.Symbol](DispenseMode.Flow)(DispenseMode.ValueType))
    )
  }

   // Sensor paths always use PHPaths.universalSensorIndex at the unit's position; PV and CalState
   // are read from here in getDefinitionGeneric.
   final protected[this] def sensorHALPaths(unitRealm: BpcUnitRealm) = new PHPaths(Position.fromBpcUnitRealm(unitRealm), PHPaths.universalSensorIndex)

   // Produces three mappings for the pump selected by pumpElement and pumpPaths: the function
   // block's output setpoint goes to FlowSP, the pH function's State is converted by StateToCmd
   // into the pump Cmd, and the pump's calibration state is copied back into the function block's
   // output node.
   final protected[this] def pumpMappings(phPath: Path, pumpElement: ChildReference, pumpPaths : PumpPaths): Seq[PathMapping[_, _]] = {
    // Common root for all function block outputs; the pump element and its sub-elements are
    // appended below it.
    val functionBlockOutputs = phPath / FunctionSubElements.ExtensionsElement / BpcDeviceRealm.FBS.FunctionBlockElement / BpcDeviceRealm.FBS.OutputsElement
    Seq[PathMapping[_,_]](

      // Output: Pump setpoint from FBS
      TypedPath[Double](functionBlockOutputs / pumpElement / FunctionSubElements.SPElement) :==> pumpPaths.FlowSP,

      // write pump state depending on our state
      TypedPath[State.Symbol](phPath / FunctionSubElements.StateElement)(State.ValueType) :--> Conversions.StateToCmd :--> pumpPaths.Cmd,

      // Calibration of base pump
      pumpPaths.imAccess.Extensions.Pump.Extensions.Calibration.State.typedPath(pumpPaths.basePath) :==> TypedPath[PumpState.Symbol](functionBlockOutputs / pumpElement / BpcDeviceRealm.FBS.PumpCalibrationAndPrimingStateElement)(PumpState.ValueType)
    )
  }

  /**
   * The path-dependent types such as ph.State make the function block, IM access, initial state,
   * extra adaptions and event creators all refer to the same ph instance. The implicit EventSink
   * is required by the code in this method.
   */
  final protected[this] def getDefinitionGeneric(ph: PH)(
    infoModelRoot: ActorRef,
    unitRealm             : BpcUnitRealm,
    service: ActorRefFactory,
    functionBlock         : FunctionBlock[ph.State],
    imAccess              : IMaccess[ph.State],
    initialFunctionBlockState: ph.State,
    additionalInputMappings  : Seq[PathMapping[_,_]],
    additionalOutputMappings : Seq[PathMapping[_,_]],
    processPath           : CanonicalPath,
    additionalAdaptions      : Seq[Adaption[ph.State, _, _]],
    vesselVariantSelectionProvider: VesselVariantSelectionProvider,
    imSources                : Map[Path,Seq[DefaultRangeSource.InformationModel[Double]]],
    vesselVariantSources      : Map[Path, Seq[DefaultRangeSource.Vessel[Double]]],
    additionalEventCreators   : Seq[EventCreator[ph.State]]
    )(implicit eventSink: EventSink): PuzzlePieceDomainDefinition[Double, ph.State] = {

    // phPath is the pH function node inside the unit; every path below is built relative to it.
    val phPath = unitRealm.resolvePath(UnitElements.FunctionsElement / functionNodeElement)
    val phFbsPath = phPath / ExtensionsElement / BpcDeviceRealm.FBS.FunctionBlockElement
    // Parameter node of the second cascade's actuator value; its Y1 and Y2 maximum limits are the
    // targets of the input mappings below.
    val cascadeParamsBasePath = phFbsPath / FunctionBlocksElement / Cascade2Element / ParamsElement / ActuatorValue2Element
    val cascadeParamsBaseY1MaxPath = TypedPath[Double](cascadeParamsBasePath / BpcElements.maxElement(Y1Element))
    val cascadeParamsBaseY2MaxPath = TypedPath[Double](cascadeParamsBasePath / BpcElements.maxElement(Y2Element))
    // The sensor's calibration state is written into the function block's Sensor1 input so the
    // block can read it.
    val sensorCalibrationState = TypedPath[PHCalibration.State.Symbol](phFbsPath / InputsElement / Sensor1Element / BpcDeviceRealm.FBS.CalibrationStateElement)(PHCalibration.State.ValueType)
    // The same pump FlowSPMax is mapped to both the Y1 and Y2 maximum. Both cascade output limits
    // therefore follow the base pump's maximum flow setpoint.
    val inputMappings = Seq(
      sensorHALPaths(unitRealm).PV :==> TypedPath[Double](phPath / FunctionSubElements.PVElement),
      sensorHALPaths(unitRealm).CalState :==> sensorCalibrationState,
      basePumpHal(unitRealm).FlowSPMax :==> cascadeParamsBaseY1MaxPath,
      basePumpHal(unitRealm).FlowSPMax :==> cascadeParamsBaseY2MaxPath
    )

    // y value of a cascade supporting point
    val yLens = PLens[PointWithRange[VariableValue[Double]], PointWithRange[VariableValue[Double]], ValueWithRange[VariableValue[Double]], ValueWithRange[VariableValue[Double]]](_.y)(a => s => s.copy(y = a))

    // These hand-written lenses read a field and rebuild the value with copy. The pH state, params
    // and memory types therefore need a matching copy method with these field names.
    val stateCascade = PLens[ph.State, ph.State, Cascade2.State[Double], Cascade2.State[Double]](_.cascade)(a => s => s.copy(cascade = a))
    val cascadeParams = PLens[Cascade2.State[Double], Cascade2.State[Double], Cascade2.Params[Double], Cascade2.Params[Double]](_.params)(a => s => s.copy(params = a))
    val paramsSupportingPoints1 = PLens[Cascade2.Params[Double], Cascade2.Params[Double], Seq[PointWithRange[VariableValue[Double]]], Seq[PointWithRange[VariableValue[Double]]]](_.supportingPoints1)(a => s => s.copy(supportingPoints1 = a))
    val paramsSupportingPoints2 = PLens[Cascade2.Params[Double], Cascade2.Params[Double], Seq[PointWithRange[VariableValue[Double]]], Seq[PointWithRange[VariableValue[Double]]]](_.supportingPoints2)(a => s => s.copy(supportingPoints2 = a))

    // y of the supporting point at index of the first (acid or CO2) and second (base) cascade output
    def acidOrCO2Y(index: Int) = seqAtLens(index)(stateCascade composeLens cascadeParams composeLens paramsSupportingPoints1) composeLens yLens
    def baseY(index: Int) = seqAtLens(index)(stateCascade composeLens cascadeParams composeLens paramsSupportingPoints2) composeLens yLens

    // The setpoint lens is used only by the RecentlyUsed adaption, which updates the control
    // function's recently used setpoint list from it.
    val stateParams = PLens[ph.State, ph.State, ph.Params, ph.Params](_.params)(a => s => s.copy(params = a))
    val paramsSp = PLens[ph.Params, ph.Params, VariableValue[Double], VariableValue[Double]](_.sp)(a => s => s.copy(sp = a))

    // The control-function lenses give access to state, command and recently used setpoints. The
    // composed state lens is also passed to IMAccessParams below.
    val stateCf = PLens[ph.State, ph.State, PuzzlePieceFunction.ControlFunctionWithoutSP[Double], PuzzlePieceFunction.ControlFunctionWithoutSP[Double]](_.controlFunction)(a => s => s.copy(controlFunction = a))
    val cfRecentlyUsed = PLens[PuzzlePieceFunction.ControlFunctionWithoutSP[Double], PuzzlePieceFunction.ControlFunctionWithoutSP[Double], VariableValue[Seq[Double]], VariableValue[Seq[Double]]](_.recentlyUsedSPs)(a => s => s.copy(recentlyUsedSPs = a))
    val cfState = PLens[PuzzlePieceFunction.ControlFunctionWithoutSP[Double], PuzzlePieceFunction.ControlFunctionWithoutSP[Double], VariableValue[State.Symbol], VariableValue[State.Symbol]](_.state)(a => s => s.copy(state = a))
    val cfCmd = PLens[PuzzlePieceFunction.ControlFunctionWithoutSP[Double], PuzzlePieceFunction.ControlFunctionWithoutSP[Double], VariableValue[Cmd.Symbol], VariableValue[Cmd.Symbol]](_.cmd)(a => s => s.copy(cmd = a))
    // runtimeNanosOpt is optional and is reached twice: once by the adaption that resets the PID
    // timestamp based on state, and once as the last argument of IMAccessParams.
    // weightedIntegralPart is passed only to IMAccessParams.
    val statePid = PLens[ph.State, ph.State, PID.State[Double], PID.State[Double]](_.pid)(a => s => s.copy(pid = a))
    val pidMemory = PLens[PID.State[Double], PID.State[Double], PID.Memory[Double], PID.Memory[Double]](_.memory)(a => s => s.copy(memory = a))
    val memRuntimeNanos = PLens[PID.Memory[Double], PID.Memory[Double], Option[VariableValue[Long]], Option[VariableValue[Long]]](_.runtimeNanosOpt)(a => s => s.copy(runtimeNanosOpt = a))
    val memWeighted = PLens[PID.Memory[Double], PID.Memory[Double], VariableValue[Double], VariableValue[Double]](_.weightedIntegralPart)(a => s => s.copy(weightedIntegralPart = a))

    // Generic adaptions come first and the caller's additionalAdaptions are appended after them.
    // AutoClamp is set up for supporting points 0 and 1 of the acid/CO2 list and of the base list,
    // so four y values are clamped in total.
    val adaptions = Seq(
      RecentlyUsed.default(stateParams composeLens paramsSp, stateCf composeLens cfRecentlyUsed),
      new CmdState[ph.State](stateCf composeLens cfState, stateCf composeLens cfCmd),
      new Adaption.PIDLastTimeStampResetByState[ph.State](stateCf composeLens cfState, statePid composeLens pidMemory composeLens memRuntimeNanos),
      new AutoClamp[ph.State, Double](acidOrCO2Y(index = 0)),
      new AutoClamp[ph.State, Double](acidOrCO2Y(index = 1)),
      new AutoClamp[ph.State, Double](baseY(index = 0)),
      new AutoClamp[ph.State, Double](baseY(index = 1)),
      ph.pumpOffWhenCalibratingOrPrimingAdaption(Simple[ph.Output](_.basePump)((output, pump) => output.withNewBasePump(pump)))
    ) ++ additionalAdaptions

    // Output mappings always target the base pump element with the base pump paths, and the
    // caller's extra output mappings follow them.
    val outputMappings = pumpMappings(phPath, BasePumpElement, basePumpHal(unitRealm)) ++ additionalOutputMappings

    // Four event creators share phPath and processPath; the caller's event creators are added
    // after them when IMAccessParams is built.
    val phGenericPPEvents = Seq(
      SetpointChanged[Double, ph.State](phPath, processPath),
      PidChanged[ph.State](phPath, processPath),
      SwitchingEvents.ctrlOnOff[ph.State](phPath, processPath),
      BpcSwitchingEvents.pidOnOff[ph.State](phPath, processPath)
    )

    // The arguments to IMAccessParams are positional, so their order must match its parameter
    // list. The two Some values supply the PID memory's weighted integral lens and runtime lens.
    new DefaultPuzzlePieceDomainDefinition[Double, ph.State](
      IMAccessParams[Double, ph.State](
        functionBlock,
        initialFunctionBlockState,
        imAccess,
        inputMappings ++ additionalInputMappings,
        adaptions,
        outputMappings,
        stateCf composeLens cfState,
        vesselVariantSelectionProvider,
        imSources,
        vesselVariantSources,
        phGenericPPEvents ++ additionalEventCreators,
        Some(statePid composeLens pidMemory composeLens memWeighted),
        Some(statePid composeLens pidMemory composeLens memRuntimeNanos)
      ),
      DomainActorParams(
        service, infoModelRoot,
        processPath
      )
    )
  }

}

/**
 * Holds the function node element as a constant so that both the trait and outside code use
 * BpcDeviceRealm.PH.PHElement.
 */
object PHGenericPuzzlePieceDefinition {
  final def FunctionNodeElement: ChildReference = BpcDeviceRealm.PH.PHElement
}
