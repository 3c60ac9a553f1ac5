/*
 * Builds the puzzle-piece domain definition for the DOCellCulture control function. It takes
 * sensor and mixer base paths from the unit realm to form the initial state. It then makes three
 * adaptions that copy the control function's state into the cascade control value and into the
 * mixer's o2 and flow outputs. It also adds one CascadeChanged event creator. Everything goes to
 * the inherited getDefinitionGeneric, whose result is returned as an already-completed Future.
 */
package com.valsavel.bpc.fbs.puzzlepieces.definitions

import akka.util.Timeout
import com.renvaro.controller.common.informationmodel.events.EventSink
import com.renvaro.controller.common.informationmodel.constants.UnitElements.FunctionsElement
import com.renvaro.controller.common.informationmodel.imaccess.Adaption.StateToOutput
import com.renvaro.controller.common.informationmodel.structure.PathElement.elementToPath
import com.renvaro.controller.common.informationmodel.variables.VariableValue
import com.renvaro.controller.utils.logging.Logger
import com.valsavel.bpc.fbs.api.PuzzlePieceFunction.ControlFunctionWithoutSP
import com.valsavel.bpc.fbs.api.puzzlepieces.PuzzlePieceDomainDefinition
import com.valsavel.bpc.fbs.api.puzzlepieces.definitions.PuzzlePieceDefinition
import com.valsavel.bpc.fbs.api.puzzlepieces.definitions.PuzzlePieceDefinition.Params
import com.valsavel.bpc.fbs.instance.DOCellCulture.{InitialState, Output, Settings}
import com.valsavel.bpc.fbs.utils.VariableValueFractional._
import com.valsavel.bpc.fbs.utils.Eq.Implicits.VariableValue._
import com.valsavel.bpc.fbs.puzzlepieces.events.CascadeChanged
import com.valsavel.bpc.fbs.puzzlepieces.events.CascadeChanged.ActuatorNames
import com.valsavel.bpc.fbs.imAccess.DOCellCultureIMAccess
import com.valsavel.bpc.fbs.instance.DOCellCulture
import com.valsavel.bpc.realm.BpcDeviceRealm.FBS
import monocle.macros.GenLens

import scala.concurrent.{ExecutionContext, Future}

object DOCellCulturePuzzlePieceDefinition extends PuzzlePieceDefinition[Double] with DOGenericPuzzlePieceDefinition {

  /**
   * These type and value members bind the generic DO definition to the DOCellCulture companion,
   * its state and its settings.
   */
  type InstanceCompanion = DOCellCulture.type
  val PuzzlePieceFunctionCompanion = DOCellCulture
  type PPSettings = DOCellCulture.Settings

  /**
   * Focuses state.params.sp by chaining two generated lenses, overriding the inherited set-point
   * hook.
   */
  protected[this] override def spLens =
    GenLens[PuzzlePieceFunctionCompanion.State](_.params) composeLens GenLens[DOCellCulture.Params](_.sp)

  def mountInfoText: String = "Mounting DO CellCulture control function"

  override def getDefinition(params: Params, initialPuzzlePieceSettings: Settings)
                            (implicit logger: Logger, exec: ExecutionContext, informationModelAskTimeout: Timeout, eventSink: EventSink)
  : Future[PuzzlePieceDomainDefinition[Double, DOCellCulture.State]] = {
    // HALPaths supplies the dOSensor and mixer base paths for the initial state below.
    val halPaths = new HALPaths(params.unitRealm)
    val initialFunctionBlockState = InitialState(
      initialPuzzlePieceSettings,
      VariableValue(halPaths.dOSensor.basePath),
      VariableValue(halPaths.mixer.basePath))

    // every actuator output is adapted to the state of the control function
    val additionalAdaptions = Seq(
      GenLens[PuzzlePieceFunctionCompanion.State](_.cascade)
        .composeLens(GenLens[DOCellCulture.cascadeInstance.State[Double]](_.input))
        .composeLens(GenLens[DOCellCulture.cascadeInstance.Input[Double]](_.controlValue)),
      GenLens[PuzzlePieceFunctionCompanion.State](_.output)
        .composeLens(GenLens[Output](_.mixer))
        .composeLens(GenLens[PuzzlePieceFunctionCompanion.Mixer](_.o2)),
      GenLens[PuzzlePieceFunctionCompanion.State](_.output)
        .composeLens(GenLens[Output](_.mixer))
        .composeLens(GenLens[PuzzlePieceFunctionCompanion.Mixer](_.flow))
    ).map { lens =>
      // Every target lens gets the same source, controlFunction.state. The three lenses therefore
      // give three StateToOutput adaptions, in the order of the Seq.
      new StateToOutput(
        GenLens[PuzzlePieceFunctionCompanion.State](_.controlFunction)
          .composeLens(GenLens[ControlFunctionWithoutSP[Double]](_.state)),
        lens)
    }

    // Resolves Functions / functionNodeElement inside the unit realm; the event creator below uses
    // this path as the node it watches.
    val doPath = params.unitRealm.resolvePath(FunctionsElement / functionNodeElement)

    // One creator names cascade actuator values for events: ActuatorValue1Element is reported as
    // O2, and ActuatorValue2Element as Flow.
    val additionalEventCreators = Seq(
      CascadeChanged[PuzzlePieceFunctionCompanion.State](
        doPath,
        params.processPath,
        DOCellCultureIMAccess.cascadeElement, Map(
          FBS.ActuatorValue1Element -> ActuatorNames.O2,
          FBS.ActuatorValue2Element -> ActuatorNames.Flow
        )))

    // Future.successful evaluates its argument eagerly on the calling thread. An exception from
    // getDefinitionGeneric is thrown to the caller rather than returned as a failed Future.
    Future successful {
      // No extra output mappings, IM sources or vessel-variant sources are passed; only the
      // adaptions and event creators built above are added.
      getDefinitionGeneric(
        infoModelRoot = params.infoModelRoot,
        unitRealm = params.unitRealm,
        service = params.processServiceContext.actorRefFactory,
        functionBlock = new PuzzlePieceFunctionCompanion.DOFunctionBlock,
        imAccess = DOCellCultureIMAccess(),
        initialFunctionBlockState = initialFunctionBlockState,
        additionalOutputMappings = Nil,
        processPath = params.processPath,
        additionalAdaptions = additionalAdaptions,
        vesselVariantSelectionProvider = params.vesselVariantSelectionProvider,
        imSources = Map.empty,
        vesselVariantSources = Map.empty,
        additionalEventCreators = additionalEventCreators
      )
    }
  }
}
