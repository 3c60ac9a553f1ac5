/*
 * Builds the antifoam control function for one unit. It connects a level sensor and a pump, both
 * found through the unit realm, to an `Antifoam` function block that works on Double values.
 * `getDefinition` builds the block's initial state and maps the sensor and pump readings into the
 * block's inputs. It also maps the block's parameters and pump command back out to the pump and
 * sensor, and adds adaptions that keep the function state, command and antifoam sub-state
 * consistent. Separately, `pathsToInitialise` puts the pump into volume dispense mode before the
 * function runs.
 */
package com.valsavel.bpc.fbs.puzzlepieces.definitions

import com.renvaro.controller.common.informationmodel.binding.TypedPath
import com.renvaro.controller.common.informationmodel.constants.FunctionSubElements._
import com.renvaro.controller.common.informationmodel.constants.UnitElements._
import com.renvaro.controller.common.informationmodel.events.EventSink
import com.renvaro.controller.common.informationmodel.imaccess.Adaption
import com.renvaro.controller.common.informationmodel.imaccess.events.SwitchingEvents
import com.renvaro.controller.common.informationmodel.symbollists
import com.renvaro.controller.common.informationmodel.symbollists.State
import com.renvaro.controller.common.informationmodel.variables.ValueType.BooleanValueType
import com.renvaro.controller.common.informationmodel.variables.ValueType.DoubleValueType
import com.renvaro.controller.common.informationmodel.variables.VariableValue
import com.renvaro.controller.utils.logging.Logger
import com.valsavel.bpc.fbs.DefaultPuzzlePieceDomainDefinition
import com.valsavel.bpc.fbs.api.puzzlepieces
import com.valsavel.bpc.fbs.api.puzzlepieces.ValueInitializer
import com.valsavel.bpc.fbs.api.puzzlepieces.definitions.PuzzlePieceDefinition
import com.valsavel.bpc.fbs.api.puzzlepieces.definitions.PuzzlePieceDefinition.Params
import com.valsavel.bpc.fbs.imAccess.AntifoamIMAccess
import com.valsavel.bpc.fbs.instance.Antifoam
import com.valsavel.bpc.informationmodel.mappings.Conversions.DoubleAsSecondsToDuration
import com.valsavel.bpc.pump.api.paths.PumpPaths
import com.valsavel.bpc.realm.BpcDeviceRealm.Antifoam._
import com.valsavel.bpc.realm.BpcDeviceRealm.Bay.FlowSPElement
import com.valsavel.bpc.realm.BpcDeviceRealm.Bay.VolumeSPElement
import com.valsavel.bpc.realm.BpcDeviceRealm.FBS.FunctionBlockElement
import com.valsavel.bpc.realm.BpcDeviceRealm.FBS.InputsElement
import com.valsavel.bpc.realm.BpcDeviceRealm.FBS.OutputsElement
import com.valsavel.bpc.realm.BpcDeviceRealm.FBS.ParamsElement
import com.valsavel.bpc.realm.BpcDeviceRealm.FBS.PumpCalibrationAndPrimingStateElement
import com.valsavel.bpc.realm.BpcDeviceRealm.LVL.Sensor1Element
import com.valsavel.bpc.realm.BpcDeviceRealm.Pump.PumpElement
import com.valsavel.bpc.realm.BpcUnitRealm
import com.valsavel.bpc.realm.Position.fromBpcUnitRealm
import com.valsavel.bpc.sensor.api.paths.LevelSensorPaths
import com.valsavel.bpc.symbollists.AntifoamState
import com.valsavel.bpc.symbollists.DispenseMode
import com.valsavel.bpc.symbollists.PumpState
import com.valsavel.bpc.symbollists.PumpSymbollists
import monocle.macros.GenLens
import org.joda.time.Duration

import scala.concurrent.ExecutionContext
import scala.concurrent.Future

object AntifoamPuzzlePieceDefinition extends PuzzlePieceDefinition[Double] {

  import com.valsavel.bpc.informationmodel.mappings.Implicits._

  override type InstanceCompanion = Antifoam.type
  override val PuzzlePieceFunctionCompanion: InstanceCompanion = Antifoam
  override type PPSettings = Antifoam.Settings
  override type PPState = Antifoam.State
  /**
   * The function node is resolved under the unit's Functions element in `getDefinition`, and every
   * input, output and parameter path of the block lives below it.
   */
  override val functionNodeElement = AntifoamElement
  override val mountInfoText: String = "Mounting Antifoam control function"

  /**
   * `pathsToInitialise` and `getDefinition` both go through this helper. So the pump whose mode is
   * initialised is the same pump whose flow, volume and command are mapped.
   */
  private[this] def pumpHalPath(unitRealm: BpcUnitRealm): PumpPaths = new PumpPaths(unitRealm, 3, 2)

  /**
   * Only the pump's mode is initialised, and it is set to Volume, which fits the volume setpoint
   * that `getDefinition` maps to the pump.
   */
  override def pathsToInitialise(unitRealm: BpcUnitRealm): Seq[ValueInitializer[_]] = {
    val path = pumpHalPath(unitRealm).Mode
    Seq(ValueInitializer(path, VariableValue(DispenseMode.Volume)(valueType = DispenseMode.ValueType)))
  }

  /**
   * Type of the antifoam sub-state variable that `ResetAntifoamState` writes.
   */
  private[this] type AFSVV = VariableValue[AntifoamState.Symbol]

  /**
   * Derives the antifoam sub-state from changes in the function's on/off/error state. It is
   * generic in `S`, and the two lenses pick the source and target fields.
   */
  private[this] class ResetAntifoamState[S](functionStateLens: monocle.Lens[S, Adaption.StateVV], antifoamStateLens: monocle.Lens[S, AFSVV]) extends Adaption[S, Adaption.StateVV, AFSVV] {
    override def sourceLens: monocle.Lens[S, Adaption.StateVV] = functionStateLens
    override def targetLens: monocle.Lens[S, AFSVV] = antifoamStateLens

    override def adaptFct(oldSourceValue: Adaption.StateVV, newSourceValue: Adaption.StateVV): AFSVV => AFSVV = oldTargetValue =>
      // If the function state has not changed, the sub-state is returned untouched, so repeated
      // evaluations do not reset progress made while the function is running.
      if (newSourceValue == oldSourceValue) {
        oldTargetValue
      } else {
        // Off forces Off and Error forces Error. On gives Idle only when the sub-state was Off;
        // for example, switching Off to On while the sub-state is Off yields Idle. If On arrives
        // while the sub-state is already past Off, or any other value arrives, the sub-state is
        // kept. New values take their subject id from the new source value.
        newSourceValue.value match {
          case State.Off => VariableValue(AntifoamState.Off)(valueType = AntifoamState.ValueType, subjectId = newSourceValue.subjectIdImplicit)
          case State.On if oldTargetValue.value == AntifoamState.Off => VariableValue(AntifoamState.Idle)(valueType = AntifoamState.ValueType, subjectId = newSourceValue.subjectIdImplicit)
          case State.Error => VariableValue(AntifoamState.Error)(valueType = AntifoamState.ValueType, subjectId = newSourceValue.subjectIdImplicit)
          case _ => oldTargetValue
        }
      }
  }

  /**
   * `Future.successful` evaluates its block before the Future exists, so an exception while
   * building the definition is thrown to the caller instead of becoming a failed Future.
   */
  override def getDefinition(params: Params, initialPuzzlePieceSettings: Antifoam.Settings)(implicit logger: Logger, exec: ExecutionContext, informationModelAskTimeout: akka.util.Timeout, eventSink: EventSink): Future[puzzlepieces.PuzzlePieceDomainDefinition[Double, Antifoam.State]] = Future.successful {

    // The block's value type matches the `Double` type parameter of this definition.
    val antifoamControl = new Antifoam[Double]()(DoubleValueType)
    val pumpPaths = pumpHalPath(params.unitRealm)
    val antifoamSensorHALPath = new LevelSensorPaths(params.unitRealm, 1)
    // The initial state records the pump and sensor base paths and the settings' params, so it
    // refers to the same devices as the mappings below.
    val initialFunctionBlockState = Antifoam.State.initial(
      pumpPath = pumpPaths.basePath,
      sensorPath = antifoamSensorHALPath.basePath,
      params = initialPuzzlePieceSettings.params
    )

    val antifoamPath = params.unitRealm.resolvePath(FunctionsElement / functionNodeElement)
    val antifoamFBS = antifoamPath / ExtensionsElement / FunctionBlockElement
    // Device to block: the sensor PV arrives as a Boolean input, and the pump state and pump
    // calibration/priming state arrive as pump inputs.
    val inputMappings = Seq(
      antifoamSensorHALPath.PVPath :==> TypedPath[Boolean](antifoamFBS / InputsElement / Sensor1Element / PVElement)(BooleanValueType),
      pumpPaths.State :==> TypedPath[PumpState.Symbol](antifoamFBS / InputsElement / PumpElement / StateElement)(PumpState.ValueType),
      pumpPaths.imAccess.Extensions.Pump.Extensions.Calibration.State.typedPath(pumpPaths.basePath) :==> TypedPath[PumpSymbollists.State.Symbol](antifoamFBS / InputsElement / PumpElement / PumpCalibrationAndPrimingStateElement)(PumpSymbollists.State.ValueType)
    )

    // `ResetAntifoamState` reads the same `state` field that `CmdState` works on. It writes
    // `memory.antifoamState` through a composed lens.
    val adaptions = Seq(
      new Adaption.CmdState(
        stateLens = GenLens[Antifoam.State](_.state),
        cmdLens = GenLens[Antifoam.State](_.cmd)
      ),
      PuzzlePieceFunctionCompanion.stateOffWhenCalibratingOrPrimingAdaption,

      new ResetAntifoamState(
        functionStateLens = GenLens[Antifoam.State](_.state),
        antifoamStateLens = GenLens[Antifoam.State](_.memory) composeLens GenLens[Antifoam.Memory](_.antifoamState)
      )
    )

    // Block to device: the flow and volume setpoints and the pump command go to the pump. The
    // delay goes through `DoubleAsSecondsToDuration` to become a Duration for the sensor, and the
    // threshold is passed to the sensor unchanged.
    val outputMappings = Seq(
      TypedPath[Double](antifoamFBS / ParamsElement / FlowSPElement)(DoubleValueType) :==> pumpPaths.FlowSP,
      TypedPath[Double](antifoamFBS / ParamsElement / VolumeSPElement)(DoubleValueType) :==> pumpPaths.VolumeSP,
      TypedPath[symbollists.Cmd.Symbol](antifoamFBS / OutputsElement / PumpElement / CmdElement)(symbollists.Cmd.ValueType) :==> pumpPaths.Cmd,
      (TypedPath[Double](antifoamFBS / ParamsElement / DelayElement)(DoubleValueType) :-->[Duration] DoubleAsSecondsToDuration) :--> antifoamSensorHALPath.DelayPath,
      TypedPath[Double](antifoamFBS / ParamsElement / ThresholdElement)(DoubleValueType) :==> antifoamSensorHALPath.ThresholdPath
    )

    import Antifoam.{State => AntifoamState}
    // The import just above shadows the symbollist `AntifoamState`, so from here `AntifoamState`
    // means `Antifoam.State`. One ctrl on/off switching event is created between the function path
    // and the process path.
    val antifoamPPEvents = Seq(
      SwitchingEvents.ctrlOnOff[AntifoamState](antifoamPath, params.processPath)
    )

    // Assembles the result. No IM or vessel-variant value sources are given and no PID integral
    // lens is used. `memory.pauseStartNanosOpt` is registered as the resettable time field.
    DefaultPuzzlePieceDomainDefinition(
      puzzlepieces.PuzzlePieceDomainDefinition.IMAccessParams(
        functionBlock = antifoamControl,
        initialFunctionBlockState = initialFunctionBlockState,
        imAccess = AntifoamIMAccess[Double]()(DoubleValueType),
        inputMappings = inputMappings,
        outputMappings = outputMappings,
        adaptions = adaptions,
        stateLens = GenLens[Antifoam.State](_.state),
        vesselVariantSelectionProvider = params.vesselVariantSelectionProvider,
        imSourcesByValuePath = Map.empty,
        vesselVariantSourcesByValuePath = Map.empty,
        eventCreators = antifoamPPEvents,
        pidMemoryIntegralLensOpt = None,
        resettableTimeNanosLensOpt = Some(GenLens[Antifoam.State](_.memory) composeLens GenLens[Antifoam.Memory](_.pauseStartNanosOpt))
      ),
      puzzlepieces.PuzzlePieceDomainDefinition.DomainActorParams(
        actorRefFactory = params.processServiceContext.actorRefFactory,
        informationModelRoot = params.infoModelRoot,
        processPath = params.processPath
      ))

  }

}
