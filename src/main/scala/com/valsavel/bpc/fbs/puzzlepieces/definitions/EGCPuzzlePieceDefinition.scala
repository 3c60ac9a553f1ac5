/*
 * Builds the mount definition for the EGC function of one unit: it resolves the function's
 * information-model paths, wires hardware-layer paths for the electric and liquid parts to them,
 * and bundles these with an EGC function block, a switching event and a state lens into a domain
 * definition. getDefinition does all the work and returns an already-completed Future. The other
 * members supply fixed metadata such as the function node element and the mount text. Electric and
 * liquid hardware paths come from different path helpers, but both map into one hardware extension
 * subtree below the function node.
 */
package com.valsavel.bpc.fbs.puzzlepieces.definitions

import akka.util.Timeout
import com.renvaro.controller.common.informationmodel.binding.TypedPath
import com.renvaro.controller.common.informationmodel.constants.{FunctionSubElements, UnitElements}
import com.renvaro.controller.common.informationmodel.events.EventSink
import com.renvaro.controller.common.informationmodel.imaccess.events.SwitchingEvents
import com.renvaro.controller.common.informationmodel.symbollists.{Cmd, State}
import com.renvaro.controller.common.informationmodel.variables.ValueType
import com.renvaro.controller.common.informationmodel.variables.ValueType.{BooleanValueType, DoubleValueType}
import com.renvaro.controller.utils.logging.Logger
import com.valsavel.bpc.fbs.api.PuzzlePieceFunction
import com.valsavel.bpc.fbs.api.puzzlepieces.{PuzzlePieceDomainDefinition, ValueInitializer}
import com.valsavel.bpc.fbs.api.puzzlepieces.definitions.PuzzlePieceDefinition
import com.valsavel.bpc.fbs.api.puzzlepieces.definitions.PuzzlePieceDefinition.Params
import com.valsavel.bpc.fbs.imAccess.EGCIMaccess
import com.valsavel.bpc.fbs.instance.EGC
import com.valsavel.bpc.fbs.DefaultPuzzlePieceDomainDefinition
import com.valsavel.bpc.hal.api.elements.EGCElements
import com.valsavel.bpc.hal.api.paths.{EGCPaths, TemperatureControlPaths}
import com.valsavel.bpc.informationmodel.mappings.Conversions._
import com.valsavel.bpc.informationmodel.mappings.Implicits._
import com.valsavel.bpc.realm.BpcDeviceRealm.EGC.{ElectricElement, LiquidElement}
import com.valsavel.bpc.realm.BpcDeviceRealm.FBS.HardwareElement
import com.valsavel.bpc.realm.{BpcDeviceRealm, BpcUnitRealm, Position}
import com.valsavel.bpc.symbollists.EGCState
import monocle.macros.GenLens

import scala.concurrent.{ExecutionContext, Future}

object EGCPuzzlePieceDefinition extends PuzzlePieceDefinition[Double] {
  type InstanceCompanion = EGC.type
  val PuzzlePieceFunctionCompanion = EGC
  type PPSettings = EGC.Settings
  type PPState = EGC.State

  def functionNodeElement = BpcDeviceRealm.EGC.EGCElement

  override def mountInfoText: String = "Mounting EGC (control) function"

  /**
   * No values are seeded when mounting; the result is empty for every unit realm.
   */
  def pathsToInitialise(unitRealm: BpcUnitRealm): Seq[ValueInitializer[_]] = {
    Seq.empty
  }

  def getDefinition(params: Params, initialPuzzlePieceSettings: EGC.Settings)
                   (implicit logger: Logger, exec: ExecutionContext, informationModelAskTimeout: Timeout, eventSink: EventSink): Future[PuzzlePieceDomainDefinition[Double, EGC.State]] = {
    import params._
    // The initial block state takes the unit's position and the params carried by the supplied
    // settings.
    val initialFunctionBlockState = EGC.State.initial(Position.fromBpcUnitRealm(unitRealm), initialPuzzlePieceSettings.params)

    import unitRealm._

    val egcPath = resolvePath(UnitElements.FunctionsElement / functionNodeElement)

    val electricHalPaths = new EGCPaths(Position.fromBpcUnitRealm(unitRealm))
    // Liquid hardware paths are the condenser subtree of the unit's temperature-control paths, not
    // a dedicated EGC path set.
    val liquidHalPaths = TemperatureControlPaths.apply(Position.fromBpcUnitRealm(unitRealm)).condenser

    // Resolves to the same path as egcPath; this one roots the mapping tree, while egcPath feeds
    // the switching event.
    val fbsPath = resolvePath(UnitElements.FunctionsElement / functionNodeElement)
    // Electric and liquid branches are siblings below the hardware element of the function's
    // extensions, so each gets its own State and Cmd nodes.
    val hwExtensionFbsPath = fbsPath / FunctionSubElements.ExtensionsElement / HardwareElement
    val electricFbsPath = hwExtensionFbsPath / ElectricElement
    val liquidFbsPath = hwExtensionFbsPath / LiquidElement

    import params.vesselVariantSelectionProvider

    // Every input copies the hardware value unchanged through identity. The liquid side
    // contributes only its state. SubState is read from the electric hardware but lands on the
    // function root rather than in the electric branch.
    val inputMappings = Seq(
      electricHalPaths.State :--> identity :--> TypedPath(electricFbsPath / FunctionSubElements.StateElement)(State.ValueType),
      liquidHalPaths.State :--> identity :--> TypedPath(liquidFbsPath / FunctionSubElements.StateElement)(State.ValueType),
      electricHalPaths.SubState :--> identity :--> TypedPath(fbsPath / FunctionSubElements.SubStateElement)(EGCState.ValueType),
      electricHalPaths.PV :--> identity :--> TypedPath(electricFbsPath / FunctionSubElements.PVElement)(DoubleValueType),
      electricHalPaths.Connected :--> identity :--> TypedPath(electricFbsPath / EGCElements.ConnectedElement)(BooleanValueType)
      //liquid no Connected element
    )

    val fbsElectricCmd = TypedPath(electricFbsPath / FunctionSubElements.CmdElement)(Cmd.ValueType)
    val fbsElectricDeiceCmd = TypedPath(electricFbsPath / BpcDeviceRealm.EGC.DeiceCommandElement)(Cmd.ValueType)
    val fbsLiquidCmd = TypedPath(liquidFbsPath / FunctionSubElements.CmdElement)(Cmd.ValueType)

    // Each command path appears twice: writes on the function command reach hardware through
    // CmdIssued, and the hardware command value flows back through CmdAcknowledge to the same
    // function node. The setpoint is the one value pushed outward unchanged.
    val outputMappings = Seq(
      electricHalPaths.Cmd <--: CmdIssued <--: fbsElectricCmd,
      electricHalPaths.Cmd :--> CmdAcknowledge :--> fbsElectricCmd,
      electricHalPaths.CmdDeice <--: CmdIssued <--: fbsElectricDeiceCmd,
      electricHalPaths.CmdDeice :--> CmdAcknowledge :--> fbsElectricDeiceCmd,
      liquidHalPaths.Cmd <--: CmdIssued <--: fbsLiquidCmd,
      liquidHalPaths.Cmd :--> CmdAcknowledge :--> fbsLiquidCmd,
      TypedPath(electricFbsPath / FunctionSubElements.SPElement)(DoubleValueType) :--> identity :--> electricHalPaths.SP
    )

    // One on/off control event is created for the EGC function path, tied to this process path.
    val egcPPEvents = Seq(
      SwitchingEvents.ctrlOnOff[EGC.State](
        egcPath,
        params.processPath
      )
    )

    // The block is typed on Double, matching the Double type parameter of this definition and of
    // the domain definition it returns.
    val egc = new EGC[Double]()(ValueType.DoubleValueType)

    // the puzzle piece state is the state of its control function
    val lens = GenLens[EGC.State](_.controlFunction) composeLens GenLens[PuzzlePieceFunction.ControlFunctionWithoutSP[Boolean]](_.state)

    val imAccess = EGCIMaccess.apply
    // No adaptions, value sources, PID integral lens or resettable timer lens are used. Actor
    // creation, the information-model root and the process path all come from params.
    Future.successful(DefaultPuzzlePieceDomainDefinition[Double, EGC.State](
      imAccessParams = PuzzlePieceDomainDefinition.IMAccessParams[Double, EGC.State](
        functionBlock = egc,
        initialFunctionBlockState = initialFunctionBlockState,
        imAccess = imAccess,
        inputMappings = inputMappings,
        adaptions = Seq.empty,
        outputMappings = outputMappings,
        stateLens = lens,
        vesselVariantSelectionProvider = vesselVariantSelectionProvider,
        imSourcesByValuePath = Map.empty,
        vesselVariantSourcesByValuePath = Map.empty,
        eventCreators = egcPPEvents,
        pidMemoryIntegralLensOpt = None,
        resettableTimeNanosLensOpt = None
      ),
      domainParams = PuzzlePieceDomainDefinition.DomainActorParams(
        actorRefFactory = processServiceContext.actorRefFactory,
        informationModelRoot = infoModelRoot,
        processPath = params.processPath
      )
    ))
  }
}
