/*
 * Builds the agitation puzzle piece, which links the unit's agitation function node to the stirrer
 * hardware paths and to an Agitation function block. getDefinition resolves the unit's paths and
 * then assembles the input and output mappings, state adaptions, setpoint range sources and event
 * creators. It packs them all into one DefaultPuzzlePieceDomainDefinition, returned as an already
 * completed Future. Data flows in from the hardware PV to the function PV. It flows out from the
 * block's stirrer Cmd and SP outputs, and from the converted function state, to the hardware Cmd
 * and SP.
 */
package com.valsavel.bpc.fbs.puzzlepieces.definitions

import akka.util.Timeout
import com.renvaro.controller.common.informationmodel.binding.TypedPath
import com.renvaro.controller.common.informationmodel.constants.{FunctionSubElements, UnitElements}
import com.renvaro.controller.common.informationmodel.events.EventSink
import com.renvaro.controller.common.informationmodel.imaccess.common.data.ValueWithRange
import com.renvaro.controller.common.informationmodel.imaccess.events.{EventCreator, SetpointChanged, SwitchingEvents}
import com.renvaro.controller.common.informationmodel.imaccess.Adaption
import com.renvaro.controller.common.informationmodel.structure.{CanonicalPath, PathElement}
import com.renvaro.controller.common.informationmodel.structure.PathElement._
import com.renvaro.controller.common.informationmodel.symbollists.{Cmd, State}
import com.renvaro.controller.common.informationmodel.variables.VariableValue
import com.renvaro.controller.common.informationmodel.variables.ValueType.DoubleValueType
import com.renvaro.controller.utils.formatter.Formatter.DoubleFormatter
import com.renvaro.controller.utils.logging.Logger
import com.valsavel.bpc.fbs.api.puzzlepieces.definitions.PuzzlePieceDefinition
import com.valsavel.bpc.fbs.api.puzzlepieces.definitions.PuzzlePieceDefinition.Params
import com.valsavel.bpc.fbs.api.puzzlepieces.{PuzzlePieceDomainDefinition, ValueInitializer}
import com.valsavel.bpc.fbs.api.PuzzlePieceFunction.ControlFunctionWithoutSP
import com.valsavel.bpc.fbs.imAccess.AgitationIMAccess
import com.valsavel.bpc.fbs.range.DefaultRangeSource
import com.valsavel.bpc.fbs.DefaultPuzzlePieceDomainDefinition
import com.valsavel.bpc.fbs.instance.Agitation
import com.valsavel.bpc.hal.api.paths.SCPaths
import com.valsavel.bpc.hardware.constants.RangeConstant
import com.valsavel.bpc.informationmodel.VariableValueOrdering._
import com.valsavel.bpc.informationmodel.api.mappings.PathMapping
import com.valsavel.bpc.informationmodel.mappings.Conversions.StateToCmd
import com.valsavel.bpc.informationmodel.mappings.Implicits._
import com.valsavel.bpc.realm.BpcDeviceRealm.{FBS, Stirrer}
import com.valsavel.bpc.realm.{BpcDeviceRealm, BpcUnitRealm, Position}
import monocle.macros.GenLens

import scala.concurrent.{ExecutionContext, Future}

object AgitationPuzzlePieceDefinition extends PuzzlePieceDefinition[Double] {

  override type InstanceCompanion = Agitation.type
  /**
   * Companion of the function block instance; its Settings and State types are the PPSettings and
   * PPState below.
   */
  override val PuzzlePieceFunctionCompanion: this.InstanceCompanion = Agitation

  override type PPSettings = Agitation.Settings
  override type PPState = Agitation.State

  override def functionNodeElement = BpcDeviceRealm.Agitation.AgitationElement

  def mountInfoText: String = "Mounting Agitation control function"

  /**
   * Agitation needs no values seeded at mount, so every unit realm gets an empty list.
   */
  def pathsToInitialise(unitRealm: BpcUnitRealm): Seq[ValueInitializer[_]] = Seq.empty

  /**
   * Future.successful evaluates the block eagerly on the calling thread, so an exception while
   * building throws from this call instead of yielding a failed Future.
   */
  override protected[this] def getDefinition(params: Params, initialPuzzlePieceSettings: PPSettings)
               (implicit logger: Logger, exec: ExecutionContext, informationModelAskTimeout: Timeout, eventSink: EventSink): Future[PuzzlePieceDomainDefinition[Double, PPState]] = Future.successful {

      import params._

      // The function node sits under the unit's Functions element, and the function block's own
      // paths nest below its Extensions element.
      val agitationPath = unitRealm.resolvePath(UnitElements.FunctionsElement / functionNodeElement)
      val agitationPathFBS = agitationPath / FunctionSubElements.ExtensionsElement / FBS.FunctionBlockElement
      // Hardware-side stirrer paths (PV, SP, Cmd, NMin, NMax, basePath) are derived from the
      // unit's position.
      val agitationPathHAL = new SCPaths(Position.fromBpcUnitRealm(unitRealm))

      val functionPV = TypedPath[Double](agitationPath / FunctionSubElements.PVElement)(DoubleValueType)
      // The block's parameter setpoint path; both range-source maps below are keyed by it.
      val paramsSP = TypedPath[Double](agitationPathFBS / FBS.ParamsElement / FunctionSubElements.SPElement)(DoubleValueType)

      // Only the measured speed is read from hardware into the function PV.
      val inputMappings = Seq[PathMapping[_, _]](
        agitationPathHAL.PV :==> functionPV
      )

      // The block's stirrer command and setpoint outputs are forwarded to the hardware Cmd and SP
      // paths.
      val outputMappings = Seq[PathMapping[_, _]](
        (TypedPath[Cmd.Symbol](agitationPathFBS / FBS.OutputsElement / Stirrer.StirrerElement / FunctionSubElements.CmdElement)(Cmd.ValueType) :==> agitationPathHAL.Cmd),
        (TypedPath[Double](agitationPathFBS / FBS.OutputsElement / Stirrer.StirrerElement / FunctionSubElements.SPElement)(DoubleValueType) :==> agitationPathHAL.SP),
        // the function state also drives the stirrer command
        (TypedPath[State.Symbol](agitationPath / FunctionSubElements.StateElement)(State.ValueType) :--> StateToCmd) :--> agitationPathHAL.Cmd
      )

      // Every lens targets a field of Agitation.State. RecentlyUsed pairs the setpoint value with
      // the recently used setpoint list. CmdState pairs the command with the function state.
      // AutoClamp works on the setpoint together with its range.
      val adaptions = Seq[Adaption[Agitation.State, _, _]](
        Adaption.RecentlyUsed.default(
          GenLens[Agitation.State](_.params) composeLens GenLens[Agitation.Params](_.spWithRange) composeLens GenLens[ValueWithRange[VariableValue[Double]]](_.value),
          GenLens[Agitation.State](_.controlFunction) composeLens GenLens[ControlFunctionWithoutSP[Double]](_.recentlyUsedSPs)
        ),
        new Adaption.CmdState[Agitation.State](
          cmdLens = GenLens[Agitation.State](_.controlFunction) composeLens GenLens[ControlFunctionWithoutSP[Double]](_.cmd),
          stateLens = GenLens[Agitation.State](_.controlFunction) composeLens GenLens[ControlFunctionWithoutSP[Double]](_.state)
        ),
        new Adaption.AutoClamp[Agitation.State, Double](GenLens[Agitation.State](_.params) composeLens GenLens[Agitation.Params](_.spWithRange))
      )

      // The setpoint range is taken from the hardware NMin and NMax values in the information
      // model.
      val imRangeSources = Map(
        paramsSP.path -> Seq(DefaultRangeSource.InformationModel[Double](agitationPathHAL.NMin, agitationPathHAL.NMax))
      )

      // A second, vessel-dependent range source exists for the same setpoint path; the selection
      // provider passed below chooses the vessel variant.
      val vesselSources = Map(
        paramsSP.path -> Seq(DefaultRangeSource.Vessel.Agitation)
      )

      // Each factory takes the function path and the process path, so the map turns two partially
      // applied constructors into two ready event creators.
      val agitationPPEvents: Seq[EventCreator[Agitation.State]] = Seq[(CanonicalPath, CanonicalPath) => EventCreator[Agitation.State]](
        SetpointChanged[Double, Agitation.State](_, _)(DoubleValueType, DoubleFormatter),
        SwitchingEvents.ctrlOnOff[Agitation.State] _
      ).map(_ (agitationPath, params.processPath))

      // The initial block state takes the settings' parameters for the agitation speed range
      // constant plus the hardware base path. No PID integral or resettable timer lens is
      // supplied, and the Double numeric, value type and formatter instances are passed
      // explicitly.
      new DefaultPuzzlePieceDomainDefinition(
        imAccessParams = PuzzlePieceDomainDefinition.IMAccessParams[Double, Agitation.State](
          functionBlock = new Agitation(),
          initialFunctionBlockState = Agitation.State.initial(initialPuzzlePieceSettings.params(RangeConstant.AgitationSpeed), agitationPathHAL.basePath),
          imAccess = AgitationIMAccess(RangeConstant.AgitationSpeed),
          inputMappings = inputMappings,
          adaptions = adaptions,
          outputMappings = outputMappings,
          stateLens = GenLens[Agitation.State](_.controlFunction) composeLens GenLens[ControlFunctionWithoutSP[Double]](_.state),
          vesselVariantSelectionProvider = vesselVariantSelectionProvider,
          imSourcesByValuePath = imRangeSources,
          vesselVariantSourcesByValuePath = vesselSources,
          eventCreators = agitationPPEvents,
          pidMemoryIntegralLensOpt = None,
          resettableTimeNanosLensOpt = None
        )(Numeric.DoubleIsFractional, DoubleValueType, DoubleFormatter),
        domainParams = PuzzlePieceDomainDefinition.DomainActorParams(actorRefFactory = processServiceContext.actorRefFactory, informationModelRoot = infoModelRoot, processPath = processPath)
      )(Numeric.DoubleIsFractional, DoubleValueType, DoubleFormatter, eventSink)

  }
}
