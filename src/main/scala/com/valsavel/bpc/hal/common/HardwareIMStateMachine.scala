/*
 * Provides a common base for hardware-backed state machines over an information-model state, plus
 * future-based helpers that write to the model and wait for values there. advance routes each
 * input through shared pre-handling for error requests, stopped mappings and addressed model
 * input. Only then does it hand substate-specific input, or None when the state is only being
 * re-evaluated, to the subclass's internalHandlingForState. Subclasses supply lenses onto the
 * state symbol, the full state variable, the hardware discriminator and the availability, along
 * with the idle, error and cancelling states. The companion's helpers turn model failures into
 * IMStateMachine.InterpretException.
 */
package com.valsavel.bpc.hal.common

import akka.actor.{ActorRef, ActorRefFactory}
import akka.pattern._
import akka.util.Timeout
import com.renvaro.controller.common.informationmodel.auth.SubjectId
import com.renvaro.controller.common.informationmodel.binding.TypedPath
import com.renvaro.controller.common.informationmodel.imaccess.IMAccessActor
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.informationmodel.symbollists.Availability
import com.renvaro.controller.common.informationmodel.symbollists.Quality.{Good, QualityClassification}
import com.renvaro.controller.common.informationmodel.variables.{SymbolList, ValidationReport, ValueType, VariableValue}
import com.renvaro.controller.common.synchronization.InternalWriteConfirmation
import com.renvaro.controller.common.synchronization.combinator.WaitFor
import com.renvaro.controller.utils.concurrent._
import com.renvaro.controller.utils.logging.Logger
import com.renvaro.controller.utils.performance.numord.CustomBasicOps._
import com.renvaro.controller.utils.time.{DateTimeOrdering, nowUTC}
import com.valsavel.bpc.informationmodel.IMStateMachine
import monocle.Lens
import org.joda.time.DateTime

import scala.concurrent.{ExecutionContext, Future}
import scala.util.control.NonFatal

abstract class HardwareIMStateMachine[SubState, StateSymbol <: SymbolList#Symbol, HwDiscriminator <: SymbolList#Symbol]
(
  params: IMAccessActor.Parameters[SubState]
)
  extends IMStateMachine[SubState] {

  import Input.{GoToErrorState, IMAddressed, StateMachineControlledMappingsStopped}
  import Action.{Log, StopStateMachineControlledMappings}

  protected[this] def setCmdToNothing: StateTransform
  protected[this] def handleStateMachineControlledMappingsStopped : StateTransform
  protected[this] def allowCanceling : StateTransform
  protected[this] val stateSymbolLens : Lens[State, StateSymbol]
  protected[this] val stateLens : Lens[State, VariableValue[StateSymbol]]
  protected[this] val hwDiscriminatorLens : Lens[State, HwDiscriminator]
  protected[this] val availabilityLens : Lens[State, Availability.Symbol]

  protected[this] def idleState : StateSymbol
  protected[this] def errorState : StateSymbol
  protected[this] def cancellingStates : Set[StateSymbol]

  /**
   * Lazy, so the set is built on first access rather than during construction, when the subclass
   * members it reads are available.
   */
  final protected[this] lazy val defaultStatesWhereHwCanBeRemovedWithoutError : Set[StateSymbol] = Set(idleState, errorState) ++ cancellingStates
  /**
   * Overridable whitelist of states in which missing hardware is tolerated; the default is idle,
   * error and every cancelling state.
   */
  protected[this] def statesWhereHwCanBeRemovedWithoutError : Set[StateSymbol] = defaultStatesWhereHwCanBeRemovedWithoutError

  logger.info(s"Created new state machine with ownPath = ${params.ownPath}")

  /**
   * Replaces the state variable's value with nextState, stamps it with the current UTC time and
   * Good quality, and emits no actions. The subject is kept from the current variable when
   * subjectId is None.
   */
  final protected[this] def advanceStateTo(
    nextState : StateSymbol,
    subjectId : Option[SubjectId] = None
  ) : StateTransform = { oldState : State =>
    val currentState = stateLens.get(oldState)
    val updatedState = currentState.copy(
      value = nextState,
      timestamp = nowUTC,
      quality = Good,
      subjectId = subjectId.getOrElse(currentState.subjectId)
    )
    StateAndActions.pure(stateLens.set(updatedState)(oldState))
  }

  /**
   * Runs f and appends an Info log only when the state symbol differs between input and result. A
   * transition that only refreshes timestamp or quality is therefore not logged.
   */
  private[this] def debugStateTransition(s : State)(f : StateTransform) : StateAndActions = {
    val stateAndActions = f(s)

    if (stateSymbolLens.get(s) != stateSymbolLens.get(stateAndActions.state))
      stateAndActions andThen StateAndActions.actions(Log.Info(s"State changed from ${stateSymbolLens.get(s)} to ${stateSymbolLens.get(stateAndActions.state)}"))
    else
      stateAndActions
  }

  /**
   * Uses advanceStateTo with no subject, so the previous subjectId stays on the error state.
   */
  private[this] def goToError : StateTransform = { state : State =>
    advanceStateTo(errorState)(state) andThen StateAndActions.actions(Action.Log.Error("Ran into an error"))
  }

  /**
   * Example: if availability is anything other than Installed while the symbol is outside
   * statesWhereHwCanBeRemovedWithoutError, two error logs are emitted and the state moves to
   * errorState, and orElse is skipped. In idle, error or a cancelling state, orElse runs normally.
   */
  private[this] def goToErrorOnAbsentHardwareOrElse(orElse : StateTransform) : StateTransform = { state : State =>
    if ((availabilityLens.get(state) != Availability.Installed) &&
      (!statesWhereHwCanBeRemovedWithoutError.contains(stateSymbolLens.get(state)))
    )
      StateAndActions.actions(Log.Error("Absent hardware led to an error."))(state) andThen goToError
    else
      orElse(state)
  }

  /**
   * Dispatches on the common input kinds. Only IMAddressed and Sub inputs reach
   * optionalSubInputHandling; error requests and stopped mappings are handled entirely here.
   */
  private[this] def preHandlingOfNonSubInput(state : State, input : Input)(optionalSubInputHandling : Option[SubInput] => StateTransform) : StateAndActions = {
    input match {

      case GoToErrorState =>
        goToError(state)

      case StateMachineControlledMappingsStopped =>
        handleStateMachineControlledMappingsStopped(state)

      case addressedInput : IMAddressed =>

        // The addressed model input is applied first, so every following check sees the updated
        // state.
        processIMAddressed(params, addressedInput)(state) andThen
          // Compares the discriminator after the update with the one before it. A change stops the
          // state-machine-controlled mappings, and their stop is later reported back as
          // StateMachineControlledMappingsStopped.
          onlyIf(newState => !(hwDiscriminatorLens.get(newState) == hwDiscriminatorLens.get(state))) {
            StateAndActions.actions(StopStateMachineControlledMappings)
          } andThen
          // The hardware check runs on the post-update state. If it succeeds, the current state is
          // re-evaluated with no substate input.
          goToErrorOnAbsentHardwareOrElse { s : State =>

            val actions = StateAndActions.pure(s) andThen optionalSubInputHandling(None)

            actions andThen
              // only allow canceling if we actually are in a state that could possibly be canceled
              onlyIf(state => (stateSymbolLens.get(state) != idleState && !cancellingStates.contains(stateSymbolLens.get(state)))) {
                allowCanceling
              } andThen
              // called after allowCanceling
              setCmdToNothing
          }
      // Substate input skips the hardware availability check, the cancel permission and the
      // command reset; it goes straight to the handler.
      case Input.Sub(subInput) =>
        optionalSubInputHandling(Some(subInput))(state)
    }
  }

  /**
   * Single entry point for every input. The resulting state and actions are wrapped so that a
   * symbol change is logged.
   */
  final def advance(oldState : State)(input : Input) : StateAndActions = {
      debugStateTransition(oldState){ state : State =>
        preHandlingOfNonSubInput(state, input){ subInputOpt =>
          internalHandlingForState(stateSymbolLens.get(state), subInputOpt)
        }
      }
    }

  /**
    * Handle input that got through the common handling for all statemachines.
    *
    * @param state oldstate
    * @param subInputOpt input that is specific for the substate or None, if there was no new input and this is just an evaluation of the current state
    */
  protected[this] def internalHandlingForState(state : StateSymbol, subInputOpt : Option[SubInput]) : StateTransform
}

/**
 * Future-based helpers for writing to the information model and waiting on its variables; they are
 * usable outside any state machine instance.
 */
object HardwareIMStateMachine {

  /**
    * Write to the Information Model and wait for a roundtrip confirmation.
    *
    * If the written value does not come back in the expected time (Timeout) then the returned future fails.
    *
    */
  def internalWriteConfirmed[V](informationModelRoot : ActorRef, path : TypedPath[V], value : VariableValue[V])(implicit executionContext : ExecutionContext, actorRefFactory : ActorRefFactory, logger : Logger, timeout : Timeout) : Future[InternalWriteConfirmation.Result.ValueToWriteAndWrittenValueV2[V]] = {
    logger.info(s"Write ${value.value} to internal path ${path.path} and wait for a confirmation for up to ${timeout.duration}.")
    // The roundtrip yields both the expected and the actually written value, and success requires
    // their value fields to match.
    InternalWriteConfirmation.processV2(informationModelRoot, path, value).flatMap {
      case confirmed @ InternalWriteConfirmation.Result.ValueToWriteAndWrittenValueV2(_, expected, _, got) =>
        if(got.value == expected.value)
          Future successful confirmed
        else
          Future failed new IMStateMachine.InterpretException(s"Written value $got is not equal (value and quality) to the expected value $expected")
    }
  }.mapFailure { case f : InternalWriteConfirmation.Result.Failure =>
    new IMStateMachine.InterpretException(s"Internal write confirmation failure for ${path.path} with value $value : ${f.getClass}", f)
  }

  /**
    * Write to the Information Model.
    *
    * The returned future fails if the write is rejected, the path is not found or the response is unexpected.
    *
    */
  def internalWrite[V](informationModelRoot : ActorRef, path : TypedPath[V], value : VariableValue[V])(implicit executionContext : ExecutionContext, logger : Logger, timeout : Timeout) : Future[Unit] = {
    logger.info(s"Write ${value.value} to internal path ${path.path}")
    (informationModelRoot ? AddressedV2(path.path, SessionData.defaultSystem, Write(value)))
      .mapFailure { case NonFatal(t) =>
        new IMStateMachine.InterpretException(s"Value $value could not be written to $path", t)
      }.flatMap {
      // Only a Rejected validation report fails. A WriteResponse with any other report counts as a
      // successful write.
      case WriteResponse(_, _, _, ValidationReport.Rejected) =>
        Future failed new IMStateMachine.InterpretException(s"Write of $value to $path was rejected.")
      case WriteResponse(_, _, _, _) =>
        Future successful (())
      case PathNotFound(_, _, _) =>
        Future failed new IMStateMachine.InterpretException(s"The path $path was not found for a write of $value.")
      case other =>
        Future failed new IMStateMachine.InterpretException(s"Unexpected response when writing $value to $path: $other")
    }
  }

  /**
   * Writes value as a command symbol, then waits until the variable reads resetValue. The returned
   * future yields that reset variable, and the wait only starts after the write was accepted. The
   * write and the wait each get the full timeout.
   */
  final def internalWriteCmd[V <: SymbolList#Symbol : ValueType](
    informationModelRoot : ActorRef,
    path : TypedPath[V],
    value : V,
    resetValue : V
  )(implicit executionContext : ExecutionContext, logger : Logger, timeout : Timeout, actorRefFactory: ActorRefFactory) : Future[VariableValue[V]] = {
    internalWrite(informationModelRoot, path, VariableValue(value)).flatMap { _ =>
      waitFor(informationModelRoot, path)(_.value == resetValue)
    }
  }

  /**
   * Succeeds on the first value whose timestamp is strictly later than start; an equal timestamp
   * keeps waiting. maximalWaitingTime is passed on as waitFor's implicit timeout.
   */
  def waitForTimeStampChange[V](informationModelRoot : ActorRef, start : DateTime, path : TypedPath[V])(implicit actorRefFactory: ActorRefFactory, executionContext : ExecutionContext, logger : Logger, maximalWaitingTime : Timeout) : Future[VariableValue[V]] = {
    waitFor(informationModelRoot, path){ newValue : VariableValue[V] => (newValue.timestamp > start)(DateTimeOrdering) }
  }

  def waitFor[V](informationModelRoot : ActorRef, path : TypedPath[V])(predicate : VariableValue[V] => Boolean)(implicit actorRefFactory: ActorRefFactory, executionContext : ExecutionContext, logger : Logger, timeout : Timeout) : Future[VariableValue[V]] = {
    logger.info(s"Wait for up to ${timeout.duration} for ${path.path} to change according to a given predicate.")
    // The wait is bounded by timeout.duration. A timeout, or a path that names a domain instead of
    // a variable, becomes an InterpretException.
    WaitFor(informationModelRoot, path, predicate, timeout.duration)
      .mapFailure {
        case t@WaitFor.TimeoutException     => new IMStateMachine.InterpretException(s"Timeout reached during wait for $path to change", t)
        case t@WaitFor.PathPointsToDomain   => new IMStateMachine.InterpretException(s"Wait for failed since $path points to a domain", t)
      }.flatMap { vv =>
        // A value that satisfies the predicate still fails the future unless its quality is good.
        if (vv.quality.isGood) Future successful vv
        else Future failed new IMStateMachine.InterpretException(s"A changed value at path $path is expected to have good quality but got ${vv.quality}")
      }
  }
}
