/*
 * Builds the puzzle-piece definition for microbial pH control, a singleton that assembles a
 * Double-valued domain definition from PHMicrobial's function block, state and settings. It
 * extends the generic pH definition with acid-pump specifics. The pump's dispense mode is
 * initialised to Flow, its maximum flow set point is fed into the cascade's acid limits, and pump
 * mappings are added. A pump-off adaption covers calibration and priming, and cascade changes
 * raise events that name the acid and base actuators. getDefinition gathers these pieces and
 * passes them to getDefinitionGeneric, returning an already completed Future.
 */
package com.valsavel.bpc.fbs.puzzlepieces.definitions

import akka.util.Timeout
import com.renvaro.controller.common.informationmodel.binding.TypedPath
import com.renvaro.controller.common.informationmodel.constants.{ FunctionSubElements, UnitElements }
import com.renvaro.controller.common.informationmodel.events.EventSink
import com.renvaro.controller.common.informationmodel.variables.{ ValueType, VariableValue }
import com.renvaro.controller.utils.logging.Logger
import com.valsavel.bpc.constants.BpcElements
import com.valsavel.bpc.fbs.api.PuzzlePieceFunction
import com.valsavel.bpc.fbs.api.puzzlepieces.definitions.PuzzlePieceDefinition.Params
import com.valsavel.bpc.fbs.api.puzzlepieces.definitions.PuzzlePieceDefinition
import com.valsavel.bpc.fbs.api.puzzlepieces.{ PuzzlePieceDomainDefinition, ValueInitializer }
import com.valsavel.bpc.fbs.imAccess.PHMicrobialIMaccess
import com.valsavel.bpc.fbs.instance.PHMicrobial
import com.valsavel.bpc.fbs.puzzlepieces.events.CascadeChanged
import com.valsavel.bpc.informationmodel.mappings.Implicits.typedPathToFilteredSource
import com.valsavel.bpc.pump.api.paths.PumpPaths
import com.valsavel.bpc.realm.BpcDeviceRealm.FBS.ActuatorValue1Element
import com.valsavel.bpc.realm.BpcDeviceRealm.FBS.ActuatorValue2Element
import com.valsavel.bpc.realm.BpcDeviceRealm.FBS.Cascade2Element
import com.valsavel.bpc.realm.BpcDeviceRealm.FBS.FunctionBlockElement
import com.valsavel.bpc.realm.BpcDeviceRealm.FBS.FunctionBlocksElement
import com.valsavel.bpc.realm.BpcDeviceRealm.FBS.ParamsElement
import com.valsavel.bpc.realm.BpcDeviceRealm.FBS.Y1Element
import com.valsavel.bpc.realm.BpcDeviceRealm.FBS.Y2Element
import com.valsavel.bpc.realm.BpcDeviceRealm.PH.AcidPumpElement
import com.valsavel.bpc.realm.{ BpcUnitRealm, Position }
import com.valsavel.bpc.symbollists.DispenseMode
import com.valsavel.bpc.fbs.instance.PHMicrobial.Settings
import monocle.macros.GenLens

import scala.concurrent.{ ExecutionContext, Future }

object PHMicrobialPuzzlePieceDefinition
  extends PuzzlePieceDefinition[Double]
  with PHGenericPuzzlePieceDefinition[PHMicrobial.type] {

  type InstanceCompanion = PHMicrobial.type
  val PuzzlePieceFunctionCompanion: InstanceCompanion = PHMicrobial
  type PPSettings = PHMicrobial.Settings
  type PPState = PHMicrobial.State

  def mountInfoText: String = "Mounting PH Microbial control function"

  /**
   * Acid pump HAL paths at the unit's position; initialisation, the initial state and the output
   * mappings all call this, so they address the same pump.
   */
  private[this] def acidPumpHal(unitRealm: BpcUnitRealm): PumpPaths = PumpPaths(Position.fromBpcUnitRealm(unitRealm), 2, 1)

  override def pathsToInitialise(unitRealm: BpcUnitRealm): Seq[ValueInitializer[_]] = {
    val path = acidPumpHal(unitRealm).Mode
    val value = VariableValue[DispenseMode.Symbol](DispenseMode.Flow)(DispenseMode.ValueType)
    // Appends to the inherited initialisers rather than replacing them, so the generic pH values
    // are still written and the acid pump mode is additionally set to Flow.
    super.pathsToInitialise(unitRealm) ++ Seq(ValueInitializer(path, value))
  }

  def getDefinition(params: Params, initialPuzzlePieceSettings: Settings)(implicit logger: Logger, exec: ExecutionContext, informationModelAskTimeout: Timeout, eventSink: EventSink): Future[PuzzlePieceDomainDefinition[Double, PHMicrobial.State]] = {

    // the function block writes its set point to the acid pump's flow
    val functionBlock = new PHMicrobial.PHFunctionBlock(
      GenLens[PHMicrobial.State](_.output) composeLens GenLens[PHMicrobial.Output](_.acidPump) composeLens GenLens[PHMicrobial.Pump](_.fsp)
    )

    // The control function starts from the settings' set point, and the state records the base
    // paths of the sensor, acid pump and base pump HALs for this unit.
    val initialFunctionBlockState = PHMicrobial.initialState(
      initialPuzzlePieceSettings,
      PuzzlePieceFunction.ControlFunctionWithoutSP.initial(initialPuzzlePieceSettings.sp)(ValueType.DoubleValueType),
      sensorHALPaths(params.unitRealm).basePath,
      acidPumpHal(params.unitRealm).basePath,
      basePumpHal(params.unitRealm).basePath
    )

    import params._
    // Cascade parameters sit under this function's extensions at function block, function blocks,
    // cascade 2, params; actuator value 1 is the acid actuator, matching the event mapping below.
    val phPath = params.unitRealm.resolvePath(UnitElements.FunctionsElement / functionNodeElement)
    val cascadeParamsPath = phPath / FunctionSubElements.ExtensionsElement / FunctionBlockElement / FunctionBlocksElement / Cascade2Element / ParamsElement
    val cascadeParamsAcidPath = cascadeParamsPath / ActuatorValue1Element
    val cascadeParamsAcidY1MaxPath = TypedPath[Double](cascadeParamsAcidPath / BpcElements.maxElement(Y1Element))
    val cascadeParamsAcidY2MaxPath = TypedPath[Double](cascadeParamsAcidPath / BpcElements.maxElement(Y2Element))

    val acidHal = acidPumpHal(params.unitRealm)
    // The pump's FlowSPMax is mapped into both the Y1 and Y2 maximum of the acid actuator, so both
    // cascade limits follow the pump's maximum flow set point.
    val additionalInputMappings = Seq(
      acidHal.FlowSPMax :==> cascadeParamsAcidY1MaxPath,
      acidHal.FlowSPMax :==> cascadeParamsAcidY2MaxPath
    )

    val additionalOutputMappings = pumpMappings(phPath, AcidPumpElement, acidPumpHal(params.unitRealm))

    // The lens focuses the adaption on the acid pump's part of the output; it turns that pump off
    // while calibrating or priming.
    val additionalAdaptions = Seq(
      PuzzlePieceFunctionCompanion.pumpOffWhenCalibratingOrPrimingAdaption(GenLens[PHMicrobial.Output](_.acidPump))
    )

    // Cascade change events report actuator value 1 as acid and actuator value 2 as base.
    val additionalEventCreators = Seq(CascadeChanged[PHMicrobial.State](phPath, processPath, PHMicrobialIMaccess.cascade, Map(
      ActuatorValue1Element -> CascadeChanged.ActuatorNames.Acid,
      ActuatorValue2Element -> CascadeChanged.ActuatorNames.Base
    )))

    // Everything above is computed synchronously, so the generic definition is wrapped in an
    // already completed Future.
    Future.successful(getDefinitionGeneric(PHMicrobial)(infoModelRoot, params.unitRealm, processServiceContext.actorRefFactory,
      functionBlock, PHMicrobialIMaccess.apply, initialFunctionBlockState, additionalInputMappings, additionalOutputMappings,
      processPath, additionalAdaptions, vesselVariantSelectionProvider, Map.empty, Map.empty, additionalEventCreators))
  }
}
