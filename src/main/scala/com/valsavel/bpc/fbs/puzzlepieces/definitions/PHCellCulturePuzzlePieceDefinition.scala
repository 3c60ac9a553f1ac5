/*
 * Builds the pH cell-culture control definition for one unit. It creates a function block whose
 * acid output is the CO2 setpoint and derives the initial state from the settings and the HAL
 * paths of the sensor, submerse mixer and base pump. It then links the function block's CO2
 * setpoint output to the mixer's XCO2 setpoint and adds state-to-output adaptions and a
 * cascade-change event creator. Everything is passed to getDefinitionGeneric, and the result is
 * returned as an already-completed Future.
 */
package com.valsavel.bpc.fbs.puzzlepieces.definitions

import akka.util.Timeout
import com.renvaro.controller.common.informationmodel.binding.TypedPath
import com.renvaro.controller.common.informationmodel.constants.{FunctionSubElements, UnitElements}
import com.renvaro.controller.common.informationmodel.events.EventSink
import com.renvaro.controller.common.informationmodel.imaccess.Adaption.StateToOutput
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.variables.SimpleValueType
import com.renvaro.controller.utils.logging.Logger
import com.valsavel.bpc.fbs.api.PuzzlePieceFunction
import com.valsavel.bpc.fbs.api.puzzlepieces.PuzzlePieceDomainDefinition
import com.valsavel.bpc.fbs.api.puzzlepieces.definitions.PuzzlePieceDefinition
import com.valsavel.bpc.fbs.imAccess.PHCellcultureIMaccess
import com.valsavel.bpc.fbs.instance.{Cascade2, PHCellculture}
import com.valsavel.bpc.fbs.puzzlepieces.events.CascadeChanged
import com.valsavel.bpc.fbs.puzzlepieces.events.CascadeChanged.ActuatorNames
import com.valsavel.bpc.hal.api.paths.MFCPaths
import com.valsavel.bpc.informationmodel.mappings.Implicits._
import com.valsavel.bpc.realm.{BpcDeviceRealm, Position}
import monocle.macros.GenLens

import scala.concurrent.{ExecutionContext, Future}

/**
 * Ties the generic pH definition to the PHCellculture companion, with Double as the value type.
 */
object PHCellCulturePuzzlePieceDefinition
  extends PuzzlePieceDefinition[Double]
  with PHGenericPuzzlePieceDefinition[PHCellculture.type]
{
  type InstanceCompanion = PHCellculture.type

  val PuzzlePieceFunctionCompanion: InstanceCompanion = PHCellculture

  type PPSettings = PHCellculture.Settings

  type PPState = PHCellculture.State

  def mountInfoText: String = "Mounting PH CellCulture control function"

  /**
   * Performs no asynchronous work: every step runs synchronously, and only the finished definition
   * is wrapped in Future.successful.
   */
  def getDefinition(params: PuzzlePieceDefinition.Params, initialPuzzlePieceSettings: PHCellculture.Settings)
                   (implicit logger: Logger, exec: ExecutionContext, informationModelAskTimeout: Timeout, eventSink: EventSink):
    Future[PuzzlePieceDomainDefinition[Double, PHCellculture.State]] =
  {

    // the CO2 setpoint acts as the acid setpoint of the function block
    val functionBlock = new PHCellculture.PHFunctionBlock(
      GenLens[PHCellculture.State](_.output) composeLens GenLens[PHCellculture.Output](_.co2) composeLens GenLens[PHCellculture.CO2](_.sp))

    // The MFC HAL paths depend on the unit's position, so each unit gets its own mixer paths.
    val mfcHALPaths = MFCPaths(Position.fromBpcUnitRealm(params.unitRealm))
    val submerseMixerHALPath = mfcHALPaths.submerse.mixer

    implicitly[SimpleValueType[Double]].seqType

    // The control function starts from the setpoint in the supplied settings, and the state is
    // tied to the sensor, mixer XCO2 and base-pump HAL paths of this unit.
    val initialFunctionBlockState = PHCellculture.initialState(initialPuzzlePieceSettings,
      PuzzlePieceFunction.ControlFunctionWithoutSP.initial(initialPuzzlePieceSettings.sp),
      sensorHALPaths(params.unitRealm).basePath,
      submerseMixerHALPath.xco2Path,
      basePumpHal(params.unitRealm).basePath)

    val phPath = params.unitRealm.resolvePath(UnitElements.FunctionsElement / functionNodeElement)
    // Resolves to the function block's outputs node, which sits under the extensions of the unit's
    // pH function node.
    val functionBlockOutputs:Path = phPath / FunctionSubElements.ExtensionsElement / BpcDeviceRealm.FBS.FunctionBlockElement / BpcDeviceRealm.FBS.OutputsElement

    // Links the CO2 setpoint output node of the function block to the submerse mixer's XCO2
    // setpoint in the HAL.
    val additionalOutputMappings = Seq(
      TypedPath[Double](functionBlockOutputs / BpcDeviceRealm.PH.CO2Element / FunctionSubElements.SPElement) :==> submerseMixerHALPath.XCO2SP
    )

    // every output is adapted to the state of the control function
    val additionalAdaptions = Seq(
      GenLens[PHCellculture.State](_.cascade) composeLens GenLens[Cascade2.State[Double]](_.input) composeLens GenLens[Cascade2.Input[Double]](_.controlValue),
      GenLens[PHCellculture.State](_.output) composeLens GenLens[PHCellculture.Output](_.co2) composeLens GenLens[PHCellculture.CO2](_.sp),
      GenLens[PHCellculture.State](_.output) composeLens GenLens[PHCellculture.Output](_.basePump) composeLens GenLens[PHCellculture.Pump](_.fsp)
    ).map(lens => new StateToOutput(
      GenLens[PHCellculture.State](_.controlFunction) composeLens GenLens[PuzzlePieceFunction.ControlFunctionWithoutSP[Double]](_.state), lens))

    // When the cascade changes, the event reports actuator value 1 as CO2 and actuator value 2 as
    // Base.
    val additionalEventCreators = Seq(CascadeChanged[PHCellculture.State](phPath, params.processPath, PHCellcultureIMaccess.cascade,
      Map(BpcDeviceRealm.FBS.ActuatorValue1Element -> ActuatorNames.CO2, BpcDeviceRealm.FBS.ActuatorValue2Element -> ActuatorNames.Base)))

    // The arguments are positional. Each of the two Seq.empty and two Map.empty arguments supplies
    // nothing for its slot, so only the output mappings, adaptions and event creators built above
    // add anything beyond the base definition.
    Future.successful(getDefinitionGeneric(PHCellculture)(params.infoModelRoot,
      params.unitRealm,
      params.processServiceContext.actorRefFactory,
      functionBlock,
      PHCellcultureIMaccess.apply,
      initialFunctionBlockState,
      Seq.empty,
      additionalOutputMappings,
      params.processPath,
      additionalAdaptions,
      params.vesselVariantSelectionProvider,
      Map.empty,
      Map.empty,
      additionalEventCreators))
  }
}
