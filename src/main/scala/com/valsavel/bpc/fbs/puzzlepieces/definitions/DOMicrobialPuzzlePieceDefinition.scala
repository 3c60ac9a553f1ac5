/*
 * Defines the microbial dissolved-oxygen puzzle piece by adding stirrer-specific wiring on top of
 * the generic DO definition. getDefinition first builds the function block paths, output mappings,
 * adaptions, range sources and a cascade event creator. It then asynchronously reads the stirrer
 * setpoint's metadata to find the maximum agitation range. That range seeds the initial function
 * block state, and all parts are passed to getDefinitionGeneric. The result is therefore a Future
 * that completes only after the metadata read finishes.
 */
package com.valsavel.bpc.fbs.puzzlepieces.definitions

import scala.concurrent.ExecutionContext

import com.renvaro.controller.common.informationmodel.binding.TypedPath
import com.renvaro.controller.common.informationmodel.constants
import com.renvaro.controller.common.informationmodel.events.EventSink
import com.renvaro.controller.common.informationmodel.imaccess.Adaption.{AutoClamp, StateToOutput}
import com.renvaro.controller.common.informationmodel.imaccess.events.EventCreator
import com.renvaro.controller.common.informationmodel.structure.{Path, PathElement}
import com.renvaro.controller.common.informationmodel.symbollists.State
import com.renvaro.controller.common.informationmodel.variables.ValueType.DoubleValueType
import com.renvaro.controller.common.informationmodel.variables.VariableValue
import com.renvaro.controller.utils.constraint.ValueRange
import com.renvaro.controller.utils.lenses.UtilityLenses.seqAtLens
import com.renvaro.controller.utils.logging.Logger
import com.valsavel.bpc.fbs.api.PuzzlePieceFunction.ControlFunctionWithoutSP
import com.valsavel.bpc.fbs.api.puzzlepieces.definitions.PuzzlePieceDefinition
import com.valsavel.bpc.fbs.api.puzzlepieces.definitions.PuzzlePieceDefinition.Params
import com.valsavel.bpc.fbs.imAccess.DOMicrobialIMAccess
import com.valsavel.bpc.fbs.instance.Cascade.PointWithRange
import com.valsavel.bpc.fbs.instance.{Cascade3, DOMicrobial}
import com.valsavel.bpc.fbs.puzzlepieces.events.CascadeChanged
import com.valsavel.bpc.fbs.puzzlepieces.events.CascadeChanged.ActuatorNames
import com.valsavel.bpc.fbs.range.DefaultRangeSource
import com.valsavel.bpc.fbs.range.DefaultRangeSource.Vessel
import com.valsavel.bpc.fbs.utils.readVariableMetaDataFromPath
import com.valsavel.bpc.hal.api.paths.SCPaths
import com.valsavel.bpc.hardware.constants.RangeConstant
import com.valsavel.bpc.informationmodel.VariableValueOrdering.double
import com.valsavel.bpc.informationmodel.mappings.Conversions.StateToCmd
import com.valsavel.bpc.informationmodel.mappings.Implicits.typedPathToFilteredSource
import com.valsavel.bpc.realm.BpcDeviceRealm.FBS._
import com.valsavel.bpc.realm.BpcDeviceRealm.Stirrer
import com.valsavel.bpc.realm.Position
import monocle.Lens
import monocle.macros.GenLens

object DOMicrobialPuzzlePieceDefinition
  extends PuzzlePieceDefinition[Double]
  with DOGenericPuzzlePieceDefinition {

  /**
   * The settings and companion types are fixed to DOMicrobial, so the generic definition works
   * with DOMicrobial's State, Params and function block.
   */
  type PPSettings = DOMicrobial.Settings
  type InstanceCompanion = DOMicrobial.type

  override val PuzzlePieceFunctionCompanion: InstanceCompanion = DOMicrobial
  override def mountInfoText = "Mounting DO microbial control function"

  /**
    * lens to the SP of the Puzzle Piece
    * it is a function of the PuzzlePiece => setpoint Value
    */

  override protected[this] def spLens: Lens[PuzzlePieceFunctionCompanion.State, VariableValue[Double]] =
    // Reaches the setpoint in two steps, State.params and then Params.sp, so the generic code can
    // read and update the SP without knowing the DOMicrobial state layout.
    GenLens[DOMicrobial.State](_.params) composeLens GenLens[DOMicrobial.Params](_.sp)

  override def getDefinition(params: Params, initialPuzzlePieceSettings:PPSettings)
                            (implicit logger:Logger, exec:ExecutionContext, informationModelAskTimeout:akka.util.Timeout, eventSink:EventSink) = {

    val halPaths = new HALPaths(params.unitRealm)
    // The DO function node is resolved inside the unit's functions element, and every FBS path
    // below is derived from it.
    val doPath = params.unitRealm.resolvePath(PathElement.elementToPath(constants.UnitElements.FunctionsElement) / functionNodeElement)

    object FBSPaths {
      private val outputs         : Path = doPath / constants.FunctionSubElements.ExtensionsElement / FunctionBlockElement / OutputsElement
      private val cascadeParamsPath = doPath / constants.FunctionSubElements.ExtensionsElement / FunctionBlockElement / FunctionBlocksElement / Cascade3Element / ParamsElement
      /**
       * Y1 and Y2 of the first actuator value in the Cascade3 params are the agitation supporting
       * points; they are used below as keys for both range-source maps.
       */
      val agitationY1             : Path = cascadeParamsPath / ActuatorValue1Element / Y1Element
      val agitationY2             : Path = cascadeParamsPath / ActuatorValue1Element / Y2Element
      /**
       * Agitation is typed as Double so it can be mapped directly onto the stirrer setpoint.
       */
      val agitation               : TypedPath[Double] = TypedPath[Double](outputs / Stirrer.StirrerElement / constants.FunctionElements.AgitationElement)(DoubleValueType)
      val state                   : TypedPath[State.Symbol] = TypedPath[State.Symbol](doPath / constants.FunctionSubElements.StateElement)(State.ValueType)
    }

    // The agitation output goes straight to the stirrer SP, while the function state is first
    // converted with StateToCmd and then sent to the stirrer command.
    val additionalOutputMappings =
      Seq(FBSPaths.agitation :==> halPaths.stirrerPaths.SP,
        (FBSPaths.state :--> StateToCmd) :--> halPaths.stirrerPaths.Cmd)

    // Focuses on supportingPoints1 of the cascade params, the same points addressed by the
    // agitationY1/Y2 paths.
    val agitationPointsLens =
      GenLens[DOMicrobial.State](_.cascade) composeLens
        GenLens[Cascade3.State[Double]](_.params) composeLens
        GenLens[Cascade3.Params[Double]](_.supportingPoints1)

    // Selects a single supporting point by its position in the sequence, so index 0 and 1 are the
    // first and second agitation points.
    def agitationPointLens(index: Int) = seqAtLens(index)(agitationPointsLens)

    // The first four lenses are each wrapped in StateToOutput and driven by controlFunction.state:
    // the cascade control value, mixer O2, mixer flow and stirrer agitation. The two AutoClamps
    // that follow act on the y values of agitation points 0 and 1.
    val additionalAdaptions = Seq(
      //the cascade input and the actuator outputs follow the control function state
      GenLens[DOMicrobial.State](_.cascade) composeLens
        GenLens[Cascade3.State[Double]](_.input) composeLens
        GenLens[Cascade3.Input[Double]](_.controlValue),
      GenLens[DOMicrobial.State](_.output) composeLens
        GenLens[DOMicrobial.Output](_.mixer) composeLens
        GenLens[DOMicrobial.Mixer](_.o2),
      GenLens[DOMicrobial.State](_.output) composeLens
        GenLens[DOMicrobial.Output](_.mixer) composeLens
        GenLens[DOMicrobial.Mixer](_.flow),
      GenLens[DOMicrobial.State](_.output) composeLens
        GenLens[DOMicrobial.Output](_.stirrer) composeLens
        GenLens[DOMicrobial.Stirrer](_.agitation)).map(lens => new StateToOutput(
          GenLens[DOMicrobial.State](_.controlFunction) composeLens
            GenLens[ControlFunctionWithoutSP[Double]](_.state), lens)) ++
      //From the autoclamp trait. To limit the agitation range
      Seq(new AutoClamp(agitationPointLens(0) composeLens GenLens[PointWithRange[VariableValue[Double]]](_.y)),
        new AutoClamp(agitationPointLens(1) composeLens GenLens[PointWithRange[VariableValue[Double]]](_.y)))

    //range sources of the agitation supporting points
    val agitationPathHAL = new SCPaths(Position.fromBpcUnitRealm(params.unitRealm))
    // The information-model bounds for agitation come from the stirrer's NMin and NMax variables
    // at this unit's position.
    val agitationImRangeSources = Seq(DefaultRangeSource.InformationModel[Double](agitationPathHAL.NMin, agitationPathHAL.NMax))
    val agitationVesselRangeSources = Seq(Vessel.Agitation)
    // Both agitation supporting points share identical information-model and vessel range sources,
    // so they are bounded in the same way.
    val imDefaultRangeSources = Map[Path, Seq[DefaultRangeSource.InformationModel[Double]]](
      FBSPaths.agitationY1 -> agitationImRangeSources,
      FBSPaths.agitationY2 -> agitationImRangeSources
    )
    val vesselSources: Map[Path, Seq[DefaultRangeSource.Vessel[Double]]] = Map(
      FBSPaths.agitationY1 -> agitationVesselRangeSources,
      FBSPaths.agitationY2 -> agitationVesselRangeSources
    )
    // CascadeChanged uses this map to give the three actuator value elements their names: value 1
    // is agitation, value 2 is O2 and value 3 is flow.
    val additionalEventCreators:Seq[EventCreator[DOMicrobial.State]] = Seq(
      CascadeChanged(doPath, params.processPath, DOMicrobialIMAccess.cascadeElement,
                     Map(ActuatorValue1Element -> ActuatorNames.Agitation, ActuatorValue2Element -> ActuatorNames.O2, ActuatorValue3Element -> ActuatorNames.Flow)))

    // The stirrer SP metadata yields the maximum agitation range. A read error is logged with a
    // warning, and both that case and missing range metadata fall back to
    // RangeConstant.AgitationSpeed.
    readVariableMetaDataFromPath(params.infoModelRoot, agitationPathHAL.SP).map{
      case Left(exception) if exception != null ⇒
        logger.warn(s"Unable to read meta data from ${agitationPathHAL.SP.path}", exception)
        RangeConstant.AgitationSpeed
      case Right(metadata) ⇒
        // Only a range that matches ValueRange is used; if the metadata holds no range, or a range
        // of another kind, the default agitation speed range is used instead.
        metadata.range.collect { case r: ValueRange[Double] ⇒ r }.getOrElse(RangeConstant.AgitationSpeed)
    }map{ maxAgitationRange ⇒
      // The initial state combines the settings, the agitation range found above and variable
      // values bound to the DO sensor, stirrer and mixer base paths.
      val initialFunctionBlockState = DOMicrobial.InitialState(initialPuzzlePieceSettings, maxAgitationRange, VariableValue(halPaths.dOSensor.basePath), VariableValue(halPaths.stirrerPaths.basePath), VariableValue(halPaths.mixer.basePath))
      //And finally create the result from the generic DO implementation
      getDefinitionGeneric (
        params.infoModelRoot,
        params.unitRealm,
        params.processServiceContext.actorRefFactory,
        new PuzzlePieceFunctionCompanion.DOFunctionBlock,
        DOMicrobialIMAccess(),
        initialFunctionBlockState,
        additionalOutputMappings,
        params.processPath,
        additionalAdaptions,
        imDefaultRangeSources,
        params.vesselVariantSelectionProvider,
        vesselSources,
        additionalEventCreators)
    }

  }

}
