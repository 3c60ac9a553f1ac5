/*
 * Runs one control function block as an actor inside the information model. On start it spawns a
 * child for each input and output path mapping plus a dynamic range handler, then switches to a
 * behavior that chains clock handling, puzzle piece messages, information-model answering and a
 * settings query. Every state change goes through IMAccessActor's transformation, and its side
 * effects are consumed before the new state is adopted. Stop switches the block Off, poisons all
 * children and waits for them to terminate before stopping itself and zeroing setpoint targets.
 */
package com.valsavel.bpc.fbs

import akka.actor.{ActorRef, Props}
import com.renvaro.controller.common.informationmodel.binding.TypedPath
import com.renvaro.controller.common.informationmodel.config.InformationmodelConfigComponent
import com.renvaro.controller.common.informationmodel.constants.FunctionSubElements
import com.renvaro.controller.common.informationmodel.events.EventSink
import com.renvaro.controller.common.informationmodel.imaccess.IMAccessActor
import com.renvaro.controller.common.informationmodel.imaccess.IMAccessActor.{Parameters, State, SubscriptionsByPath}
import com.renvaro.controller.common.informationmodel.messages.{AddressedV2, SessionData, Write}
import com.renvaro.controller.common.informationmodel.structure._
import com.renvaro.controller.common.informationmodel.symbollists.{Quality, State => ControlState}
import com.renvaro.controller.common.informationmodel.variables.{SimpleValueType, ValueType, VariableValue}
import com.renvaro.controller.utils.akka.{ActorNamespacedConfigComponent, AkkaLogging}
import com.renvaro.controller.utils.formatter.Formatter
import com.renvaro.controller.utils.types.ADT
import com.valsavel.bpc.fbs.Clock.Message.Tick
import com.valsavel.bpc.fbs.api.puzzlepieces.PuzzlePieceDomainDefinition.{DomainActorParams, IMAccessParams}
import com.valsavel.bpc.fbs.api.{PuzzlePieceMessage, PuzzlePieceSettings, PuzzlePieceState}
import com.valsavel.bpc.fbs.instance._
import com.valsavel.bpc.informationmodel.api.mappings.PathMapping

object PuzzlePieceActor {
  sealed trait Message extends ADT
  object Message {
    case object Stop extends Message
    case object Pause extends Message
    case object Resume extends Message
  }

  sealed trait InternalMessage extends ADT
  sealed trait Request extends InternalMessage
  sealed trait Response extends InternalMessage

  case object RetrieveSettings extends Request
  case class RetrievedSettings(settings: PuzzlePieceSettings) extends Response

  /**
   * Picks the settings type by the runtime class of the state; a PuzzlePieceState of any other
   * subtype raises a MatchError because the match has no default case.
   */
  private def settingsFromState[State <: PuzzlePieceState](state: State): PuzzlePieceSettings = {
    state match {
      case dOMicrobialState: DOMicrobial.State => DOMicrobial.Settings.fromState(dOMicrobialState)
      case dOCellCultureState: DOCellCulture.State => DOCellCulture.Settings.fromState(dOCellCultureState)
      case pHMicrobialState: PHMicrobial.State => PHMicrobial.Settings.fromState(pHMicrobialState)
      case pHCellCultureState: PHCellculture.State => PHCellculture.Settings.fromState(pHCellCultureState)
      case temperatureState: Temperature.State => Temperature.Settings.fromState(temperatureState)
      case antifoamState: Antifoam.State => Antifoam.Settings.fromState(antifoamState)
      case feedState: Feed.State => Feed.Settings.fromState(feedState)
      case egcState: EGC.State => EGC.Settings.fromState(egcState)
      case agitationState: Agitation.State => Agitation.Settings.fromState(agitationState)
    }
  }

  def props[V : Numeric : SimpleValueType : Formatter, PPState <: PuzzlePieceState]
           (ownPath: CanonicalPath, imAccessParams: IMAccessParams[V, PPState], domainParams: DomainActorParams)(implicit eventSink: EventSink): Props =
    Props(new PuzzlePieceActor(ownPath, imAccessParams, domainParams))
}

final class PuzzlePieceActor  [Value : Numeric : SimpleValueType : Formatter, PPState <: PuzzlePieceState]
                              (ownPath: CanonicalPath, imAccessParams:IMAccessParams[Value, PPState], domainParams:DomainActorParams)(implicit eventSink: EventSink)
extends IMAccessActor[PPState](Parameters[PPState](ownPath, imAccessParams.imAccess, imAccessParams.adaptions, imAccessParams.eventCreators))
  with AkkaLogging with ActorNamespacedConfigComponent with InformationmodelConfigComponent {

  import PuzzlePieceActor._

  /**
   * Supplies the information model configuration; its timeout provides the implicit ask timeout
   * needed to build the dynamic range handler props.
   */
  object informationmodelConfig extends InformationmodelConfig with ActorNamespacedConfig

  override def preStart() = {
    logger.info(s"Starting puzzle piece actor for path $ownPath")

    def startMappings(topic: String, mappings: Seq[PathMapping[_, _]]): Unit = {
      // Children are named by topic and one-based index, so the second output mapping becomes
      // OutputMapping_2 and names stay unique within each topic.
      mappings.zipWithIndex.foreach { case (pathMapping, idx) =>
        context.actorOf(pathMapping.pathMappingActorProps(domainParams.informationModelRoot), s"${topic}_${idx + 1}")
      }
    }

    startMappings("InputMapping", imAccessParams.inputMappings)
    startMappings("OutputMapping", imAccessParams.outputMappings)

    import informationmodelConfig.timeout.informationModelAsk
    context.actorOf(DynamicRangeHandler.props(DynamicRangeHandler.Params(
      informationModelRoot            = domainParams.informationModelRoot,
      vesselVariantSources            = imAccessParams.vesselVariantSourcesByValuePath,
      imSources                       = imAccessParams.imSourcesByValuePath,
      vesselVariantSelectionProvider  = imAccessParams.vesselVariantSelectionProvider,
      processPath                     = domainParams.processPath
    )), "DynamicRange")
    // Starts with no subscriptions and the function block's initial state; until this switch the
    // empty receive leaves every message unhandled.
    context.become(behavior(State[PPState](SubscriptionsByPath.empty, subState = imAccessParams.initialFunctionBlockState)))
  }

  def receive: Receive = Map.empty

  private[this] def behavior(state: State[PPState]): Receive = {
    /**
      * Creates a new state for the actor on basis of the given stateTransformation
      that also generates all the neccessary side effects
      */
    def becomeByFunctionBlockStateTransformation(f: PPState => PPState): Unit = {
      // Wraps f into a transition that only replaces the sub state and adds no side effect of its
      // own; the returned TransitionData carries whatever side effects IMAccessActor derives.
      val transitionData = IMAccessActor.transformCurrentStateAndProduceSideEffects(imAccessActorParameters, state, sender(), None, None, false, {state: State[PPState] =>
        val advancedFunctionBlockState = f(state.subState)
        IMAccessActor.TransitionData(state.copy(
          subState = advancedFunctionBlockState),
          IMAccessActor.SideEffect.None
        )
      })
      // Side effects are consumed with context.watch, so any actor they hand over is death-watched
      // before the actor becomes the new state.
      transitionData.consumeSideEffects(context.watch)
      context.become(behavior(transitionData.state))
    }

        // Handlers are tried in this order: clock and lifecycle messages first, then puzzle piece
        // messages, then information model requests (imAnswering is given behavior to build its
        // follow-up states), and finally RetrieveSettings.
        behaviorForClock    (state,   becomeByFunctionBlockStateTransformation).orElse(
        behaviorForPuzzlePieceMessages(becomeByFunctionBlockStateTransformation)).orElse(
        imAnswering(state)                                                      (behavior)). orElse(
        handleInternalApi(state)
    )
  }

  private[this] def behaviorForClock(currentState: State[PPState], becomeByFunctionBlockStateTransformation: (PPState => PPState) => Unit): Receive = {
    case Tick(tNanos) =>
      // Reads the control state from the sub state through the configured lens; only On lets the
      // tick advance the block by tNanos.
      val controlState = imAccessParams.stateLens.get(currentState.subState).value
      if (controlState == ControlState.On ) {
        becomeByFunctionBlockStateTransformation(imAccessParams.functionBlock.advance(tNanos))
      } else {
        logger.debug(s"Skipping puzzle piece advancing for $ownPath since state is $controlState.")
      }
      // Tock is replied whether or not the block advanced, so the clock gets exactly one answer
      // per Tick.
      sender() ! Clock.Message.Tock

    case PuzzlePieceActor.Message.Pause =>
      // Pause changes no state, so later ticks are still handled as before.
      logger.info("Now paused.")

    case PuzzlePieceActor.Message.Resume =>
      // Clears the resettable time by setting it to None when the block has that lens; blocks
      // without it only log.
      for (lens <- imAccessParams.resettableTimeNanosLensOpt) {
        becomeByFunctionBlockStateTransformation(lens.set(None))
      }
      logger.info("Now resumed.")

    case PuzzlePieceActor.Message.Stop =>
      logger.info("Now stopping.")
      val lens = imAccessParams.stateLens
      // Switching Off goes through the normal transformation, so its side effects are produced
      // before the children are stopped.
      becomeByFunctionBlockStateTransformation(lens.set(VariableValue(ControlState.Off)(ControlState.ValueType)))
      for {
        child <- context.children
      } {
        context.watch(child)
        child ! akka.actor.PoisonPill
      }
      // This replaces the whole behavior: Tick, puzzle piece messages and RetrieveSettings are no
      // longer handled while children stop.
      context.become(stoppingChildren(context.children.toSet))
  }
  import com.renvaro.controller.common.informationmodel.variables.{TypedExtractor => VariableValueTyped}

  private[this] def stoppingChildren(remainingChildren: Set[ActorRef]): Receive = {
    // A PoisonPill that arrives as an ordinary message is dropped here so it does not count as
    // unhandled.
    case akka.actor.PoisonPill =>
      //ignore

    case akka.actor.Terminated(actorRef) =>
      // Each Terminated removes one watched child; the actor stops itself only after the last one
      // is gone.
      val newRemainingChildren = remainingChildren - actorRef
      if (newRemainingChildren.isEmpty) {
        logger.info("Now stopped.")
        // context.stop takes effect asynchronously, so the writes below are still sent from this
        // handler.
        context.stop(self)

        // Extractor that matches only output mapping targets typed for Value, yielding their typed
        // path.
        val typer = VariableValueTyped[Value, TypedPath](ValueType.apply[Value])
        // The reset value is numeric zero marked as waiting for initial data rather than as a good
        // measurement.
        val zero = VariableValue(value = implicitly[Numeric[Value]].zero, quality = Quality.BadWaitingForInitialData)
        // reset the setpoint targets of the output mappings
        imAccessParams.outputMappings.foreach { mapping =>
          mapping.target match {
            case typer(targetPath) =>
              targetPath.path match {
                // Only targets whose path ends in the setpoint sub element are reset; all other
                // mapping targets keep their value.
                case `*::`(_, FunctionSubElements.SPElement) =>
                  logger.info(s"Setting value of ${targetPath.path} to ${zero.value}")
                  // The write is addressed to the information model root under the default system
                  // session, not the session of any requester.
                  domainParams.informationModelRoot ! AddressedV2(targetPath.path, SessionData.defaultSystem, Write(zero))
                case _ =>
              }
            case _ =>
          }
        }
      } else {
        context.become(stoppingChildren(newRemainingChildren))
      }

    // Information model requests arriving during shutdown are logged and dropped instead of being
    // answered.
    case any: AddressedV2[_] =>
      logger.info(s"Ignoring $any since the actor is currently stopping (waiting for children to stop).")
  }

  private[this] def behaviorForPuzzlePieceMessages(becomeByFunctionBlockStateTransformation: (PPState => PPState) => Unit): Receive = {
    case message: PuzzlePieceMessage =>
      message match {
        case PuzzlePieceMessage.ResetPIDMemory(sessionData) =>
          imAccessParams.pidMemoryIntegralLensOpt match {
            case Some(lens) =>
              // The zero integral carries the subject id from the request's session data, so the
              // write is attributed to the requester.
              val zero = VariableValue(implicitly[Numeric[Value]].zero)(ValueType.apply[Value], sessionData.subjectId)
              becomeByFunctionBlockStateTransformation(lens.set(zero))
            // Blocks without a PID integral lens keep their state unchanged and only warn.
            case None => logger.warn("Received a unsupported ResetPIDMemory message")
          }
      }
  }

  private[this] def handleInternalApi(currentState: State[PPState]): Receive = {
    case RetrieveSettings =>
      // The reply is computed from the current sub state at the moment of the request, through
      // settingsFromState.
      sender() ! RetrievedSettings(settingsFromState(currentState.subState))
  }
}
