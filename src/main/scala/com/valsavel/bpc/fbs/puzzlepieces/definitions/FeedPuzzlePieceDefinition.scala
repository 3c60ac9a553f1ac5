/*
 * Builds the domain definition for one of a unit's two feed functions and wires its
 * information-model paths to the matching pump hardware paths. The companion's apply accepts only
 * the Feed1 or Feed2 element and throws for anything else. That element then chooses the index,
 * pump drawer and pump size used throughout. getDefinition assembles the initial state, input and
 * output mappings, state adaptions, event creators and setpoint range sources into one definition.
 * pathsToInitialise separately supplies values to write before use.
 */
package com.valsavel.bpc.fbs.puzzlepieces.definitions

import akka.util.Timeout

import scala.concurrent.{ExecutionContext, Future}
import com.valsavel.bpc.fbs.DefaultPuzzlePieceDomainDefinition
import com.valsavel.bpc.fbs.api.puzzlepieces.PuzzlePieceDomainDefinition.{DomainActorParams, IMAccessParams}
import com.valsavel.bpc.fbs.api.puzzlepieces.definitions.PuzzlePieceDefinition.Params
import com.valsavel.bpc.fbs.api.puzzlepieces.definitions.PuzzlePieceDefinition
import com.valsavel.bpc.fbs.api.puzzlepieces.{PuzzlePieceDomainDefinition, ValueInitializer}
import com.valsavel.bpc.fbs.api.PuzzlePieceFunction.ControlFunctionWithoutSP
import com.valsavel.bpc.fbs.imAccess.FeedIMAccess
import com.valsavel.bpc.fbs.range.DefaultRangeSource
import com.valsavel.bpc.hardware.constants.PumpSize
import com.valsavel.bpc.informationmodel.VariableValueOrdering._
import com.valsavel.bpc.informationmodel.api.mappings.PathMapping
import com.valsavel.bpc.informationmodel.mappings.Conversions._
import com.valsavel.bpc.informationmodel.mappings.Implicits._
import com.valsavel.bpc.pump.api.paths.PumpPaths
import com.valsavel.bpc.realm.BpcDeviceRealm
import com.valsavel.bpc.realm.BpcDeviceRealm.{FBS, Bay => BpcDeviceRealmBay}
import com.valsavel.bpc.symbollists.{DispenseMode, PumpSymbollists}
import com.valsavel.bpc.realm.{BpcUnitRealm, Position}
import com.renvaro.controller.common.informationmodel.binding.TypedPath
import com.renvaro.controller.common.informationmodel.events.EventSink
import com.renvaro.controller.common.informationmodel.imaccess.Adaption
import com.renvaro.controller.common.informationmodel.imaccess.common.data.ValueWithRange
import com.renvaro.controller.common.informationmodel.imaccess.events.EventCreator
import com.renvaro.controller.common.informationmodel.structure.PathElement._
import com.renvaro.controller.common.informationmodel.structure.{CanonicalPath, ChildReference, Path}
import com.renvaro.controller.common.informationmodel.symbollists.{Cmd, State}
import com.renvaro.controller.utils.formatter.Formatter
import com.renvaro.controller.utils.logging.Logger
import com.renvaro.controller.common.informationmodel.constants.{FunctionSubElements, UnitElements}
import com.renvaro.controller.common.informationmodel.imaccess.events.{SetpointChanged, SwitchingEvents}
import com.renvaro.controller.common.informationmodel.variables.ValueType.DoubleValueType
import com.renvaro.controller.common.informationmodel.variables.VariableValue
import monocle.macros.GenLens
import com.valsavel.bpc.fbs.instance.Feed

class FeedPuzzlePieceDefinition private(val functionNodeElement: ChildReference) extends PuzzlePieceDefinition[Double] {
  type InstanceCompanion = Feed.type
  override val PuzzlePieceFunctionCompanion: InstanceCompanion = Feed

  override type PPSettings = Feed.Settings

  override type PPState = Feed.State

  /**
   * Yields 1 for Feed1 and 2 for Feed2. The index names the feed child path, labels mountInfoText,
   * selects the pump classifier and is passed to FeedIMAccess. The match has no default case, but
   * the private constructor is reached only through apply, which admits just these two elements.
   */
  private[this] val index = functionNodeElement match {
    case BpcDeviceRealm.Feed.Feed1Element => 1
    case BpcDeviceRealm.Feed.Feed2Element => 2
  }

  /**
   * Feed1 maps to drawer 3 and Feed2 to drawer 1, both pump 1 at the unit's position.
   * getDefinition calls this several times, building PumpPaths from the same inputs each time.
   */
  private[this] def feedPumpHALPath(unitRealm: BpcUnitRealm): PumpPaths = functionNodeElement match {
    case BpcDeviceRealm.Feed.Feed1Element => PumpPaths(Position.fromBpcUnitRealm(unitRealm), drawerIndex = 3, pumpIndex = 1)
    case BpcDeviceRealm.Feed.Feed2Element => PumpPaths(Position.fromBpcUnitRealm(unitRealm), drawerIndex = 1, pumpIndex = 1)
  }

  /**
   * Feed1 gets the small pump's flow range and Feed2 the big one's. getDefinition passes this
   * range both to the initial params and to FeedIMAccess, so the two start from the same range.
   */
  def initialFeedPumpRange = functionNodeElement match {
    case BpcDeviceRealm.Feed.Feed1Element => PumpSize.Small.flowRange
    case BpcDeviceRealm.Feed.Feed2Element => PumpSize.Big.flowRange
  }

  /**
   * Holds a single initializer that sets the hardware pump's Mode to flow dispensing.
   */
  def pathsToInitialise(unitRealm: BpcUnitRealm): Seq[ValueInitializer[_]] = {
    val feedPumpHAL = feedPumpHALPath(unitRealm)
    Seq(
      ValueInitializer(feedPumpHAL.Mode, VariableValue(DispenseMode.Flow)),
    )
  }

  val mountInfoText = s"Mounting 'Feed ${index}' function"

  override def getDefinition(params: Params, initialPuzzlePieceSettings: PPSettings)
                            (implicit
                             logger: Logger,
                             exec: ExecutionContext,
                             informationModelAskTimeout: Timeout,
                             eventSink: EventSink): Future[PuzzlePieceDomainDefinition[Double, Feed.State]] = {

    val feed = new Feed

    val feedPumpHAL: Path = feedPumpHALPath(params.unitRealm).basePath
    // The pump classifier follows the index: 1 gives "3a" and 2 gives "1". The settings are turned
    // into params using this feed's initial pump range.
    val initialFunctionBlockState = Feed.State.initial(pumpPath = feedPumpHAL,
      params = initialPuzzlePieceSettings.params(initialFeedPumpRange),
      itemName = functionNodeElement.nameAsString,
      pumpClassifier = index match {
        case 1 => "3a"
        case 2 => "1"
      }
    )

    // Appends the index to the Feed element's name, so Feed2 resolves to that name followed by "2"
    // under the unit's functions.
    val feedChild = ChildReference(s"${BpcDeviceRealm.Feed.FeedElement.nameAsString}$index")
    val feedPath = params.unitRealm.resolvePath(UnitElements.FunctionsElement / feedChild)

    val feedFBS = feedPath / FunctionSubElements.ExtensionsElement / FBS.FunctionBlockElement

    // FeedControl <- HAL
    val inputMappings = Seq[PathMapping[_, _]](
      feedPumpHALPath(params.unitRealm).FlowPV :==> TypedPath[Double](feedPath / FunctionSubElements.PVElement)(DoubleValueType)
    )

    // Focuses the control function inside Feed.State; it is composed below to reach state, cmd and
    // recentlyUsedSPs.
    val lens = GenLens[Feed.State](_.controlFunction)
    // The first adaption records the setpoint value from params into recentlyUsedSPs. CmdState
    // links the control function's state and cmd fields. The third is the companion's adaption
    // named for calibration and priming.
    val adaptions = Seq(
      Adaption.RecentlyUsed.default(
        GenLens[Feed.State](_.params) composeLens GenLens[Feed.Params](_.spWithRange) composeLens GenLens[ValueWithRange[VariableValue[Double]]](_.value),
        lens composeLens GenLens[ControlFunctionWithoutSP[Double]](_.recentlyUsedSPs)),
      new Adaption.CmdState(lens composeLens GenLens[ControlFunctionWithoutSP[Double]](_.state), lens composeLens GenLens[ControlFunctionWithoutSP[Double]](_.cmd)),
      PuzzlePieceFunctionCompanion.stateOffWhenCalibratingOrPrimingAdaption,
    )

    // Typed paths into the feed function block: the parameter setpoint, the pump actuator's
    // command and flow setpoint, and the feed's own state.
    val PumpParamsSP = TypedPath[Double](feedFBS / FBS.ParamsElement / FunctionSubElements.SPElement)(DoubleValueType)
    val PumpActuatorCmd = TypedPath[Cmd.Symbol](feedFBS / FBS.OutputsElement / BpcDeviceRealm.Pump.PumpElement / FunctionSubElements.CmdElement)(Cmd.ValueType)
    val PumpActuatorFlowSP = TypedPath[Double](feedFBS / FBS.OutputsElement / BpcDeviceRealm.Pump.PumpElement / BpcDeviceRealmBay.FlowSPElement)(DoubleValueType)
    val FeedState = TypedPath[State.Symbol](feedPath / FunctionSubElements.StateElement)(State.ValueType)

    // FeedControl -> HAL
    val halPaths = feedPumpHALPath(params.unitRealm)
    // Both PumpActuatorCmd and the feed state, converted through StateToCmd, write the same
    // hardware Cmd. The last mapping runs the other way, copying the pump's calibration state into
    // the function block outputs.
    val outputMappings = Seq[PathMapping[_, _]](
      PumpActuatorCmd :==> halPaths.Cmd,
      PumpActuatorFlowSP :==> halPaths.FlowSP,

      // the feed state also switches the pump command
      (FeedState :--> StateToCmd) :--> halPaths.Cmd,

      halPaths.imAccess.Extensions.Pump.Extensions.Calibration.State.typedPath(halPaths.basePath) :==>
        TypedPath[PumpSymbollists.State.Symbol](feedFBS / FBS.OutputsElement / BpcDeviceRealm.Pump.PumpElement / FBS.PumpCalibrationAndPrimingStateElement)(PumpSymbollists.State.ValueType)
    )

    // Each factory takes a pair of canonical paths; mapping applies them all to (feedPath,
    // processPath), giving a setpoint-change creator and an on/off switching creator.
    val feedPPEvents: Seq[EventCreator[Feed.State]] = Seq[(CanonicalPath, CanonicalPath) => EventCreator[Feed.State]](
      SetpointChanged[Double, Feed.State](_, _)(DoubleValueType, Formatter.DoubleFormatter),
      SwitchingEvents.ctrlOnOff[Feed.State] _
    ) map (_ (feedPath, params.processPath))

    val vesselVariantSelectionProvider = params.vesselVariantSelectionProvider
    // The function block's setpoint range is taken from the hardware FlowSPMin and FlowSPMax
    // values rather than from a fixed range.
    val informationModelMap = Map(
      PumpParamsSP.path -> Seq(
        DefaultRangeSource.InformationModel(halPaths.FlowSPMin, halPaths.FlowSPMax)
      )
    )
    // Nothing here waits on other work, so the definition is returned as an already completed
    // Future. Vessel-variant sources are left empty, and no PID integral or resettable time lens
    // is given.
    Future.successful(
      DefaultPuzzlePieceDomainDefinition[Double, Feed.State](
        IMAccessParams[Double, Feed.State](feed,
          initialFunctionBlockState,
          FeedIMAccess(index, initialFeedPumpRange),
          inputMappings,
          adaptions,
          outputMappings,
          stateLens = lens composeLens GenLens[ControlFunctionWithoutSP[Double]](_.state),
          pidMemoryIntegralLensOpt = None,
          resettableTimeNanosLensOpt = None,
          vesselVariantSelectionProvider = vesselVariantSelectionProvider,
          imSourcesByValuePath = informationModelMap,
          vesselVariantSourcesByValuePath = Map.empty,
          eventCreators = feedPPEvents)(Numeric.DoubleIsFractional, DoubleValueType, Formatter.DoubleFormatter),
        DomainActorParams(params.processServiceContext.actorRefFactory,
          params.infoModelRoot,
          params.processPath)
      )(Numeric.DoubleIsFractional, DoubleValueType, Formatter.DoubleFormatter, eventSink)
    )
  }
}

object FeedPuzzlePieceDefinition {
  /**
   * Any child other than Feed1 or Feed2 raises IllegalArgumentException, so every instance has an
   * element that the class's matches cover.
   */
  final def apply(child: ChildReference): FeedPuzzlePieceDefinition = child match {
    case BpcDeviceRealm.Feed.Feed1Element | BpcDeviceRealm.Feed.Feed2Element =>
      new FeedPuzzlePieceDefinition(child)
    case _ =>
      throw new IllegalArgumentException(s"Puzzlepiece definition for '$child' does not exist.")
  }
}
