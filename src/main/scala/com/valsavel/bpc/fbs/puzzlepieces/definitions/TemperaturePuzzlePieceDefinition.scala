/*
 * Builds the domain definition for the Double-valued temperature control function of one unit.
 * getDefinition derives hardware paths from the unit's position and function paths from the unit
 * realm. It then assembles the initial state, the mappings between hardware and information-model
 * paths, the state adaptions, the setpoint range sources and the event creators. All of these go
 * into a DefaultPuzzlePieceDomainDefinition. The work runs synchronously, and the result comes
 * back in an already completed Future.
 */
package com.valsavel.bpc.fbs.puzzlepieces.definitions

import akka.util.Timeout
import com.renvaro.controller.common.informationmodel.binding.TypedPath
import com.renvaro.controller.common.informationmodel.constants.{FunctionElements, FunctionSubElements, UnitElements}
import com.renvaro.controller.common.informationmodel.constants.FunctionSubElements.CmdElement
import com.renvaro.controller.common.informationmodel.events.EventSink
import com.renvaro.controller.common.informationmodel.imaccess.Adaption
import com.renvaro.controller.common.informationmodel.imaccess.Adaption.{CmdState, RecentlyUsed}
import com.renvaro.controller.common.informationmodel.imaccess.common.data.ValueWithRange
import com.renvaro.controller.common.informationmodel.imaccess.events.{EventCreator, SetpointChanged, SwitchingEvents}
import com.renvaro.controller.common.informationmodel.messages.NewValueIsInSetFilter
import com.renvaro.controller.common.informationmodel.structure.{CanonicalPath, Path}
import com.renvaro.controller.common.informationmodel.symbollists.State.{Error, Off}
import com.renvaro.controller.common.informationmodel.symbollists.{Cmd, State}
import com.renvaro.controller.common.informationmodel.variables.{ValueType, VariableValue}
import com.renvaro.controller.utils.formatter.Formatter
import com.renvaro.controller.utils.logging.Logger
import com.valsavel.bpc.fbs.DefaultPuzzlePieceDomainDefinition
import com.valsavel.bpc.fbs.api.PuzzlePieceFunction
import com.valsavel.bpc.fbs.api.puzzlepieces.{PuzzlePieceDomainDefinition, ValueInitializer}
import com.valsavel.bpc.fbs.api.puzzlepieces.PuzzlePieceDomainDefinition.IMAccessParams
import com.valsavel.bpc.fbs.api.puzzlepieces.definitions.PuzzlePieceDefinition
import com.valsavel.bpc.fbs.imAccess.TemperatureIMAccess
import com.valsavel.bpc.fbs.instance.Temperature
import com.valsavel.bpc.fbs.range.DefaultRangeSource
import com.valsavel.bpc.fbs.range.DefaultRangeSource.{InformationModel, Vessel}
import com.valsavel.bpc.hal.api.paths.{TemperatureControlPaths, TemperatureMeasurementPaths}
import com.valsavel.bpc.informationmodel.VariableValueOrdering._
import com.valsavel.bpc.informationmodel.api.mappings.PathMapping
import com.valsavel.bpc.informationmodel.mappings.Conversions
import com.valsavel.bpc.informationmodel.mappings.Implicits._
import com.valsavel.bpc.realm.BpcDeviceRealm.TSC.{TCElement, TemperatureControlElement}
import com.valsavel.bpc.realm.{BpcDeviceRealm, BpcUnitRealm, Position}
import com.valsavel.bpc.symbollists.TemperatureActuatorType
import monocle.macros.GenLens

import scala.concurrent.{ExecutionContext, Future}

/**
 * Settings and state types are fixed to those of the Temperature companion, so the definition
 * returned by getDefinition is typed on Temperature.State.
 */
object TemperaturePuzzlePieceDefinition extends PuzzlePieceDefinition[Double] {
  override type InstanceCompanion = Temperature.type
  override val PuzzlePieceFunctionCompanion = Temperature

  override type PPSettings = Temperature.Settings
  override type PPState = Temperature.State

  def functionNodeElement = FunctionElements.TemperatureElement
  def mountInfoText: String = s"Mounting Temperature (control) function"
  /**
   * The empty Seq means mounting this piece seeds no values through initialisers.
   */
  def pathsToInitialise(unitRealm: BpcUnitRealm): Seq[ValueInitializer[_]] = Seq.empty

  import PuzzlePieceDefinition.Params

  /**
   * Future.successful evaluates its argument before wrapping it, so an exception thrown while
   * building paths or mappings escapes getDefinition directly instead of becoming a failed Future.
   */
  override def getDefinition(params: Params, initialPuzzlePieceSettings: Temperature.Settings)(implicit logger: Logger, exec: ExecutionContext, informationModelAskTimeout: Timeout, eventSink: EventSink): Future[PuzzlePieceDomainDefinition[Double, Temperature.State]] = Future.successful {

    /*
     * ControlFunction
     */
    val halPaths = TemperatureControlPaths(Position.fromBpcUnitRealm(params.unitRealm))
    val tempIIMPath = BpcDeviceRealm.ModbusPath / params.unitRealm.associatedTSC / TCElement / TemperatureControlElement

    // Target of the Cmd-to-reset input mapping below, which forwards Start commands from the
    // function's Cmd variable to the actuator's over-temperature shutdown reset.
    val OverTempResetPath = halPaths.actuatorControl.OverTempShutdownResetCmdPath
    // The culture measurement, heater and cooling entries are stored as path-typed values holding
    // hardware base paths, not measured numbers. The actuator type starts as TemperingWell.
    val initialFunctionBlockState: PPState =
      Temperature.State.initial(
        VariableValue(TemperatureMeasurementPaths(Position.fromBpcUnitRealm(params.unitRealm)).Culture.basePath)(valueType = ValueType.PathValueType),
        initialPuzzlePieceSettings,
        VariableValue(TemperatureControlPaths(Position.fromBpcUnitRealm(params.unitRealm)).heater.basePath)(valueType = ValueType.PathValueType),
        VariableValue(TemperatureControlPaths(Position.fromBpcUnitRealm(params.unitRealm)).cooling.basePath)(valueType = ValueType.PathValueType),
        VariableValue(TemperatureActuatorType.TemperingWell)(valueType = TemperatureActuatorType.ValueType))

    /*
     * IMAccess
     */
    val tempPath = params.unitRealm.resolvePath(UnitElements.FunctionsElement / functionNodeElement)
    // Extension subtree under the function node that holds the function-block parameters and the
    // PID sub-block used by the mappings below.
    val tempFBSPath = tempPath / FunctionSubElements.ExtensionsElement / BpcDeviceRealm.FBS.FunctionBlockElement

    // Setpoint parameter path; it is the key under which both range-source maps register their
    // sources.
    val paramsSP = tempFBSPath / BpcDeviceRealm.FBS.ParamsElement / FunctionSubElements.SPElement
    // Typed with Cmd's value type, so mappings that read it see Cmd symbols; it is the source of
    // the over-temperature reset mapping.
    val TemperatureFBSCmdPath: TypedPath[Cmd.Symbol] = TypedPath[Cmd.Symbol](tempPath / CmdElement)(Cmd.ValueType)

    val pidPath = tempFBSPath / BpcDeviceRealm.FBS.FunctionBlocksElement / BpcDeviceRealm.FBS.PIDElement

    // Hardware-to-model direction. The hardware State passes through a NewValueIsInSetFilter built
    // over Off and Error before it reaches the function's State. PV is mirrored to the function's
    // PV. The five controller values (output, P, I, D, integral) are copied into the outputs,
    // params and memory nodes under pidPath.
    val inputMappings = Seq[PathMapping[_, _]](
      halPaths.State :?(new NewValueIsInSetFilter(Set[State.Symbol](Off, Error))(State.ValueType)) :==> TypedPath[State.Symbol](tempPath / FunctionSubElements.StateElement)(State.ValueType),
      halPaths.PV :==> TypedPath[Double](tempPath / FunctionSubElements.PVElement)(ValueType.DoubleValueType),
      TemperatureFBSCmdPath :?(NewValueIsInSetFilter(Set(Cmd.Start))(Cmd.ValueType)) :==> OverTempResetPath,
      halPaths.CtrlOut :==> TypedPath[Double](pidPath / BpcDeviceRealm.FBS.OutputsElement / BpcDeviceRealm.FBS.ControlValueElement)(ValueType.DoubleValueType),
      halPaths.CtrlP :==> TypedPath[Double](pidPath / BpcDeviceRealm.FBS.ParamsElement / BpcDeviceRealm.FBS.KpElement)(ValueType.DoubleValueType),
      halPaths.CtrlI :==> TypedPath[Double](pidPath / BpcDeviceRealm.FBS.ParamsElement / BpcDeviceRealm.FBS.KiElement)(ValueType.DoubleValueType),
      halPaths.CtrlD :==> TypedPath[Double](pidPath / BpcDeviceRealm.FBS.ParamsElement / BpcDeviceRealm.FBS.KdElement)(ValueType.DoubleValueType),
      halPaths.CtrlIntegral :==> TypedPath[Double](pidPath / BpcDeviceRealm.FBS.MemoryElement / BpcDeviceRealm.FBS.IntegralPartElement)(ValueType.DoubleValueType)
    )

    // Model-to-hardware direction: the function's SP is written to the hardware SP. The function's
    // State is converted by Conversions.StateToCmd and sent to the hardware Cmd, so switching
    // happens by writing State.
    val outputMappings = Seq[PathMapping[_, _]](
      TypedPath[Double](tempPath / FunctionSubElements.SPElement)(ValueType.DoubleValueType) :==> halPaths.SP,
      TypedPath[State.Symbol](tempPath / FunctionSubElements.StateElement)(State.ValueType) :-->
        Conversions.StateToCmd :-->
        halPaths.Cmd
    )

    // Each lens pair targets Temperature.State. RecentlyUsed reads the setpoint value inside
    // params.spWithRange and the recentlyUsedSPs list of the control function. CmdState links the
    // control function's state and cmd fields. AutoClamp works on the whole spWithRange, value and
    // range together.
    val adaptions = Seq[Adaption[Temperature.State, _, _]](
      RecentlyUsed.default(
        GenLens[Temperature.State](_.params) composeLens GenLens[Temperature.Params](_.spWithRange) composeLens GenLens[ValueWithRange[VariableValue[Double]]](_.value),
        GenLens[Temperature.State](_.controlFunction) composeLens GenLens[PuzzlePieceFunction.ControlFunctionWithoutSP[Double]](_.recentlyUsedSPs)),

      new CmdState(
        GenLens[Temperature.State](_.controlFunction) composeLens GenLens[PuzzlePieceFunction.ControlFunctionWithoutSP[Double]](_.state),
        GenLens[Temperature.State](_.controlFunction) composeLens GenLens[PuzzlePieceFunction.ControlFunctionWithoutSP[Double]](_.cmd)),

      new Adaption.AutoClamp(
        GenLens[Temperature.State](_.params) composeLens GenLens[Temperature.Params](_.spWithRange))
    )

    // The setpoint range comes from the hardware limits: its lower bound is the cooling TMin and
    // its upper bound the heater TMax.
    val imRangeSources: Map[Path, Seq[DefaultRangeSource.InformationModel[Double]]] =
      Map(
        paramsSP -> Seq[InformationModel[Double]](
          DefaultRangeSource.InformationModel(halPaths.cooling.TMin, halPaths.heater.TMax)
        )
      )

    // A second range source for the same setpoint path, chosen from the vessel through the
    // vessel-variant selection provider passed into IMAccessParams.
    val vesselSources: Map[Path, Seq[DefaultRangeSource.Vessel[Double]]] =
      Map(paramsSP -> Seq[Vessel[Double]](DefaultRangeSource.Vessel.Temperature))

    // each creator is bound to this function's own path and the process path
    val tempPPEvents: Seq[EventCreator[Temperature.State]] = Seq[(CanonicalPath, CanonicalPath) => EventCreator[Temperature.State]](
      (ownPath, processPath) => SetpointChanged[Double, Temperature.State](ownPath, processPath)(ValueType.DoubleValueType, Formatter.DoubleFormatter),
      (ownPath, processPath) => SwitchingEvents.ctrlOnOff(ownPath, processPath)
    ).map(_(tempPath, params.processPath))

    // stateLens points at the same controlFunction.state field as CmdState above. PID-integral and
    // resettable-time lenses are left as None. The Double numeric, value type and formatter
    // implicits are passed explicitly to both parameter lists, and the event sink is also passed
    // to the outer constructor.
    new DefaultPuzzlePieceDomainDefinition(
      new IMAccessParams(
        functionBlock = new Temperature,
        initialFunctionBlockState = initialFunctionBlockState,
        imAccess = TemperatureIMAccess.apply,
        inputMappings = inputMappings,
        outputMappings = outputMappings,
        adaptions = adaptions,
        stateLens = GenLens[Temperature.State](_.controlFunction) composeLens GenLens[PuzzlePieceFunction.ControlFunctionWithoutSP[Double]](_.state),
        pidMemoryIntegralLensOpt = None,
        resettableTimeNanosLensOpt = None,
        vesselVariantSelectionProvider = params.vesselVariantSelectionProvider,
        imSourcesByValuePath = imRangeSources,
        vesselVariantSourcesByValuePath = vesselSources,
        eventCreators = tempPPEvents
      )(Numeric.DoubleIsFractional, ValueType.DoubleValueType, Formatter.DoubleFormatter), new PuzzlePieceDomainDefinition.DomainActorParams(
        params.processServiceContext.actorRefFactory,
        params.infoModelRoot,
        params.processPath)
    )(Numeric.DoubleIsFractional, ValueType.DoubleValueType, Formatter.DoubleFormatter, eventSink)
  }
}
