/*
 * Runs an information-model access actor whose sub-state is driven by a pluggable state machine,
 * and which also supervises child path-mapping actors. At construction it subscribes to the
 * variable at `activeProgramRunPathPath` and switches to `behavior`, which closes over the current
 * state and the last known run path. Each incoming message is turned into a state-machine input,
 * advanced, merged with the base actor's adaptation and subscription updates, and its resulting
 * action is interpreted before the actor re-becomes with the new state. The mutable set of mapping
 * children is shared between action interpretation and termination handling; once the last one
 * terminates, `StateMachineControlledMappingsStopped` is sent back to self as an input.
 */
package com.valsavel.bpc.informationmodel

import akka.actor._
import akka.util.Timeout
import com.renvaro.controller.common.informationmodel.events._
import com.renvaro.controller.common.informationmodel.imaccess.IMAccessActor
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.informationmodel.structure.{CanonicalPath, Path}
import com.renvaro.controller.common.informationmodel.variables.{ValueType, VariableValue}
import com.renvaro.controller.utils.akka.{AkkaLogging, NameWithSequenceNumberSupport}
import com.renvaro.controller.utils.types.ADT
import com.valsavel.bpc.informationmodel.api.mappings.PathMapping

import scala.concurrent.duration._

/**
 * The base actor is constructed with parameters built for no procedural context, because no run
 * path is known yet at that point.
 */
final class IMAccessWithStateMachineActor[SubState](parameters: IMAccessWithStateMachineActor.Parameters[SubState])
  extends IMAccessActor[SubState](parameters.imAccessActorParameters(None)) with AkkaLogging {

  /**
   * Starts one child per mapping, named by its position, so two mappings give children `Mapping0`
   * and `Mapping1`; `breakOut` builds the returned `Set` directly from the mapped sequence.
   */
  private def startPathMappings(pathMappings: Seq[PathMapping[_, _]]): Set[ActorRef] = {
    pathMappings.zipWithIndex.map { case (pathMapping, idx) ⇒
      context.actorOf(pathMapping.pathMappingActorProps(parameters.informationModel), s"Mapping$idx")
    }(collection.breakOut)
  }

  // `includeOwnChanges = true` means a run-path change made through this actor is reported back
  // too; the initial behavior starts with no run path.
  locally {
    // subscribe to changes of the active program run path
    val subscribeForVV = Subscribe(SubscriptionProperties.forVariableValue[Path](includeOwnChanges = true)(ValueType.PathValueType))
    parameters.informationModel ! AddressedV2(parameters.activeProgramRunPathPath, SessionData.defaultSystem, subscribeForVV)
    context.become(behavior(IMAccessActor.State.initial[SubState](parameters.initialSubState), None))
  }

  /**
   * Holds the mapping children currently under state-machine control;
   * `StartStateMachineControlledMappings` replaces it and termination of a member removes it.
   */
  private var currentStateMachineControlledPathMappingActors: Set[ActorRef] = startPathMappings(parameters.initialStateMachineControlledPathMappings)

  override val receive: Receive = {case _ ⇒} // will be overridden in constructor by `context.become(behavior(...))`

  /**
   * Every transition calls `context.become` with a freshly built `Receive`, so `currentState` and
   * `activeProgramRunPathOpt` are fixed for the lifetime of one behavior.
   */
  private def behavior(currentState: IMAccessActor.State[SubState], activeProgramRunPathOpt: Option[CanonicalPath]): Receive = {
    // Addressed IM requests are wrapped together with their sender; inputs of the state machine's
    // own type, including ones self-sent below, pass through unchanged.
    val toInput: PartialFunction[Any, parameters.stateMachine.Input] = {
      case addressedV2: AddressedV2[Operation] => parameters.stateMachine.Input.IMAddressed(sender, addressedV2)
      case input: parameters.stateMachine.Input => input
    }

    val handlingForStateMachine: PartialFunction[Any, parameters.stateMachine.StateAndActions] = {
      toInput andThen { (input: parameters.stateMachine.Input) =>
        val stateAndActions = parameters.stateMachine.advance(currentState)(input)

        // After advancing, the base actor recomputes adaptations and subscriptions for the
        // sub-state change, using parameters for the currently known run path.
        val imAccessStateTransitionsAndSideEffects = IMAccessActor.applyAdaptionsAndUpdateSubscriptionsForSubStateChange[SubState](
          parameters.imAccessActorParameters(activeProgramRunPathOpt),
          sender(),
          None,
          None,
          false,
          currentState,
          IMAccessActor.TransitionData(stateAndActions.state, IMAccessActor.SideEffect.None)
        )
        // The IM side effects run before the state machine's own action, because `andThen` orders
        // them first.
        parameters.stateMachine.StateAndActions(imAccessStateTransitionsAndSideEffects.state, parameters.stateMachine.Action.IMSideEffects(imAccessStateTransitionsAndSideEffects.sideEffects) andThen stateAndActions.action)
      }
    }

    val handlingForProcessChangeAndBecome: PartialFunction[Any, Unit] = {
      // Only `Changed` events for the run-path variable are handled here; they bypass the state
      // machine and leave `currentState` as it is.
      case changed @ Changed(path, _, variableValue: VariableValue[_]) if parameters.activeProgramRunPathPath == path ⇒
        variableValue.value match {
          // For example, with a current run path `a`, a new `Path` value `b` rebuilds the behavior
          // with `b` canonicalized; a repeated value or a non-`Path` value is only logged.
          case newPath: Path if !activeProgramRunPathOpt.contains(newPath) ⇒
            context.become(behavior(currentState, Option(newPath.canonicalized)))
          case _ ⇒ logger.debug(s"Strange Changed to known value: $changed")
        }
    }

    val handlingOfTerminations: PartialFunction[Any, parameters.stateMachine.StateAndActions] = {
      // Removing the child happens before the emptiness check, so the self-sent input arrives
      // exactly when the last mapping child stops.
      case Terminated(actor) if currentStateMachineControlledPathMappingActors.contains(actor) ⇒
        currentStateMachineControlledPathMappingActors -= actor
        if (currentStateMachineControlledPathMappingActors.isEmpty)
          self ! parameters.stateMachine.Input.StateMachineControlledMappingsStopped
        parameters.stateMachine.StateAndActions.pure(currentState)

      // Any other termination is answered by the base actor's handling, and its side effects are
      // wrapped as an action.
      case t: Terminated ⇒
        val IMAccessActor.TransitionData(newState, sideEffects) = IMAccessActor.imTerminatedAnswering[SubState](imAccessActorParameters)(currentState, t)
        parameters.stateMachine.StateAndActions(newState, parameters.stateMachine.Action.IMSideEffects(sideEffects))
    }

    // This catch-all makes the combined handler total, so unknown messages keep the state and
    // still pass through interpretation.
    val ignoringUnknown: PartialFunction[Any, parameters.stateMachine.StateAndActions] = {
      case x ⇒
        logger.warn(s"Ignoring unknown message $x")
        parameters.stateMachine.StateAndActions.pure(currentState)
    }

    val interpretActionAndBecome = locally[parameters.stateMachine.StateAndActions ⇒ Unit] {
      def interpret(action: parameters.stateMachine.Action): Unit = {
        action match {
          case parameters.stateMachine.Action.NoOp ⇒

          // Side effects are interpreted with `context.watch` as the watch callback, so the actors
          // they watch later produce `Terminated` messages.
          case parameters.stateMachine.Action.IMSideEffects(sideEffects) ⇒
            sideEffects.foreach(
              IMAccessActor.SideEffect.interpret(
                watch = context.watch(_: ActorRef), logInterpreter = logInterpreter, parameters.eventSink)(_)
            )

          case parameters.stateMachine.Action.Sub(subAction) ⇒
            // This timeout bounds the asks made while a sub-action is being interpreted.
            implicit val timeout: Timeout = 12.seconds
            parameters.stateMachine.interpretSubAction(parameters.informationModel, self, subAction)(context, context.dispatcher, timeout)

          // The former action is fully interpreted before the latter, so nested chains run
          // depth-first, left to right.
          case parameters.stateMachine.Action.AndThen(former, latter) ⇒
            interpret(former)
            interpret(latter)

          // Replaces the tracked set; children from an earlier start are not stopped here.
          case parameters.stateMachine.Action.StartStateMachineControlledMappings(pathMappings) ⇒
            currentStateMachineControlledPathMappingActors = startPathMappings(pathMappings)

          case parameters.stateMachine.Action.StopStateMachineControlledMappings ⇒
            // With no children, the same stopped input is sent immediately, so the state machine
            // always gets one signal; otherwise each child is watched so its `Terminated` reaches
            // the handler above.
            if (currentStateMachineControlledPathMappingActors.isEmpty)
              self ! parameters.stateMachine.Input.StateMachineControlledMappingsStopped
            else
              for (pma ← currentStateMachineControlledPathMappingActors) {
                context.watch(pma)
                pma.!(PathMapping.TerminateMapping)(Actor.noSender)
              }

          case parameters.stateMachine.Action.PauseStateMachineControlledMappings ⇒
            for (pma ← currentStateMachineControlledPathMappingActors)
              pma ! PathMapping.Pause

          case parameters.stateMachine.Action.ContinueStateMachineControlledMappings ⇒
            for (pma ← currentStateMachineControlledPathMappingActors)
              pma ! PathMapping.Continue

          // The message is a thunk, evaluated only when it is logged.
          case parameters.stateMachine.Action.Log.Debug(msg) ⇒
            logger.debug(msg())

          case parameters.stateMachine.Action.Log.Info(msg) ⇒
            logger.info(msg())

          case parameters.stateMachine.Action.Log.Warn(msg) ⇒
            logger.warn(msg())

          case parameters.stateMachine.Action.Log.Error(msg) ⇒
            logger.error(msg())
        }
      }

      { case parameters.stateMachine.StateAndActions(newState, action) ⇒
        // Interpretation happens before `become`; the run path is carried over unchanged.
        interpret(action)
        context.become(behavior(newState, activeProgramRunPathOpt))
      }
    }

    // Run-path changes are tried first; everything else goes through the state machine,
    // termination handling or the ignore case, and then through action interpretation.
    handlingForProcessChangeAndBecome orElse
      ((handlingForStateMachine
        orElse handlingOfTerminations)
        .orElse(ignoringUnknown)
        .andThen(interpretActionAndBecome))
  }
}

object IMAccessWithStateMachineActor extends NameWithSequenceNumberSupport {

  /**
   * Builds the base actor's parameters for a given procedural context, which here is the active
   * program run path.
   */
  trait IMAAParametersFromProceduralContext[SubState] {
    def apply(proceduralContextOpt: Option[CanonicalPath]): IMAccessActor.Parameters[SubState]
  }

  final case class Parameters[SubState](imAccessActorParameters: IMAAParametersFromProceduralContext[SubState],
                                        informationModel: ActorRef,
                                        initialSubState: SubState,
                                        stateMachine: IMStateMachine[SubState],
                                        initialStateMachineControlledPathMappings: Seq[PathMapping[_, _]],
                                        activeProgramRunPathPath: Path,
                                        eventSink: EventSink) extends ADT {
    def props = IMAccessWithStateMachineActor.props(this)
  }

  def props[SubState](parameters: Parameters[SubState]): Props = Props(new IMAccessWithStateMachineActor[SubState](parameters))
}
