package com.valsavel.bpc.informationmodel

import akka.actor.{ActorRef, ActorRefFactory}
import akka.pattern.pipe
import akka.util.Timeout
import com.renvaro.controller.common.informationmodel.imaccess.IMAccessActor
import com.renvaro.controller.common.informationmodel.imaccess.IMAccessActor.{Parameters, SideEffect, TransitionData}
import com.renvaro.controller.common.informationmodel.messages.{AddressedV2, Operation}
import com.renvaro.controller.common.informationmodel.symbollists.Quality
import com.renvaro.controller.common.informationmodel.variables._
import com.renvaro.controller.utils.lenses.UtilityLenses
import com.renvaro.controller.utils.logging.Logging
import com.renvaro.controller.utils.types.ADT
import com.valsavel.bpc.informationmodel.IMStateMachine.InterpretException
import com.valsavel.bpc.informationmodel.api.mappings.PathMapping

import scala.concurrent.{ExecutionContext, Future}
import scala.util.control.NonFatal

object IMStateMachine{
  /**
   * The last two constructor flags turn off suppression and the stack trace, so this exception
   * records no trace of its own. Only the wrapped throwable, which may be null, keeps one.
   */
  case class InterpretException(reason:String, throwable: Throwable = null) extends RuntimeException(reason,throwable,false,false)
}

/**
 * Defines a state machine that needs to process input from the IMAccessActor (e.g. external input-requests)
 * as also the sub-state-machine. Furthermore the state machine can have the need to issue actions to the
 * information model access actor.
 */
trait IMStateMachine[SubState] extends Logging{
  /**
   * Defines the state of the state machine
   */
  final type State = IMAccessActor.State[SubState]
  /**
   * Defines the sub input of the state machine (if input needs beside the input from IMAccessActor e.g.
   * a lower level state machine)
   */
  type SubInput
  /**
   * Defines the actions for the sub level state machine
   */
  type SubAction
  /**
   * Defines a single transform of the state
   */
  type StateTransform = (State) ⇒ StateAndActions
  /**
   * Combines the transformed state and the action (side-effect) for the IMAccessActor
   */
  case class StateAndActions(state: State, action:Action){
    /**
     * Maps the state to another state
     */
    def map(f: (State) => State):StateAndActions = StateAndActions(f(state),action)

    /**
     * Defines the "monadic" bind returning a new state and keeping track of the actions
     */
    def flatMap(f:StateTransform):StateAndActions = {
      // The earlier action is kept before the action of f, so actions run in the order the
      // transforms were chained. NoOps are not removed here.
      val actions  = f(state)
      StateAndActions(actions.state,Action.AndThen(action,actions.action))
    }

    def andThen(f:StateTransform) = flatMap(f)

    /**
     * The new actions run after the existing one. fold drops the existing action only if it is
     * NoOp.
     */
    def addActions(actions: Action*) = StateAndActions(state, Action.fold(action +: actions))
  }
  /**
   * Converter for the data returned by the IMAccessActor
   */
  object StateAndActions{
    /**
     * All side effects go into one IMSideEffects action, even when the sequence is empty.
     */
    def apply(transitionData: TransitionData[SubState]):StateAndActions = StateAndActions(transitionData.state, Action.IMSideEffects(transitionData.sideEffects))
    def apply(state: State)(actions: Action*):StateAndActions = StateAndActions(state,Action.fold(actions))
    def pure(state:State):StateAndActions = StateAndActions(state, Action.NoOp)
    def modify(f:(State)=>State):StateTransform = (state:State) =>StateAndActions(f(state), Action.NoOp)
    def actions(actions: Action*):StateTransform = (state:State) =>StateAndActions(state, Action.fold(actions))
    def subActions(subActions:SubAction*):StateTransform = actions(subActions.map(Action.Sub(_)):_*)
  }

  /**
   * Describes the issued action (side-effects) and defines a monoid
   */
  sealed trait Action extends ADT{
    def andThen(other:Action):Action = Action.AndThen(this,other)
  }
  object Action {
    /**
     * Defines that the first action is applied and then the second
     */
    case class AndThen(former:Action, latter:Action) extends Action
    /**
     * Defines that no action is requested
     */
    case object NoOp extends Action
    /**
     * Defines a logging statement for the IMAccessActor
     */
    sealed trait Log extends Action
    object Log{
      /**
       * The message is held as a function, so the string is built only when the log is emitted.
       * Equality between two logs compares function references, not text.
       */
      case class Debug(msg:() =>String) extends Log
      case class Info(msg:() =>String) extends Log
      case class Warn(msg:() =>String) extends Log
      case class Error(msg:() =>String) extends Log
      /**
       * These by-name overloads let callers write Log.Info("a" + b) without building the string up
       * front.
       */
      def Info(msg: => String):Log = new Info(()=>msg)
      def Debug(msg: => String):Log = new Debug(()=>msg)
      def Warn(msg: => String):Log = new Warn(()=>msg)
      def Error(msg: => String):Log = new Error(()=>msg)
    }
    /**
     * Requests to apply the defined side effects within the IMAccessActor
     */
    case class IMSideEffects(sideEffects:Seq[SideEffect]) extends Action
    /**
     * Request to apply the following sub action
     */
    case class Sub(subOutput:SubAction) extends Action

    case class StartStateMachineControlledMappings(pathMappings: Seq[PathMapping[_,_]]) extends Action
    case object StopStateMachineControlledMappings extends Action
    case object PauseStateMachineControlledMappings extends Action
    case object ContinueStateMachineControlledMappings extends Action

    /**
     * Chains the actions in order, skipping leading NoOps
     */
    def fold(actions:Seq[Action]):Action = actions.dropWhile(_==NoOp) match {
      // All NoOps are dropped, because each recursive call strips the leading ones again. The
      // chain always ends in NoOp, e.g. fold(Seq(NoOp, a, NoOp, b)) = AndThen(a, AndThen(b,
      // NoOp)). An empty or all-NoOp sequence gives NoOp. Recursion depth grows with the number of
      // actions.
      case head +: tail => head andThen fold(tail)
      case _ => NoOp
    }
  }

  /**
   * Defines the input of the state machine
   */
  sealed trait Input extends ADT
  object Input {
    case class IMAddressed(sender:ActorRef, addressed:AddressedV2[_ <: Operation]) extends Input
    case class Sub(subInput:SubInput) extends Input
    case object GoToErrorState extends Input
    case object StateMachineControlledMappingsStopped extends Input
  }

  import com.renvaro.controller.common.informationmodel.imaccess.IMAccessActor._
  /**
   * Convenient handling for external IM requests
   */
  protected[this] def processIMAddressed(params: Parameters[SubState], imAddressed:Input.IMAddressed):StateTransform = (state:State) => {
      // The answer's state replaces the current one, and its side effects become one IMSideEffects
      // action.
      val data = imAddressedAnswering(params,imAddressed.sender,state,imAddressed.addressed)
      StateAndActions(data.state, Action.IMSideEffects(data.sideEffects))
  }

  /**
   * Helper method to issue a sub action
   */
  final protected[this] def issueSubAction(action:SubAction):StateTransform = StateAndActions.actions(Action.Sub(action))
  /**
   * The sub action is derived from the current state, and the state itself is left unchanged.
   */
  final protected[this] def issueSubActionByState(createSubAction:(State => SubAction)):StateTransform = issueActionByState(state => Action.Sub(createSubAction(state)))
  final protected[this] def issueActionByState(createAction:(State => Action)):StateTransform = (state:State) => StateAndActions(state,createAction(state))
  /**
   * By default, when the condition fails, the state passes through unchanged and no action is
   * issued.
   */
  final protected[this] def onlyIf(condition: (State) =>Boolean)(execute: StateTransform, otherwise:StateTransform=StateAndActions.pure):StateTransform = (state:State) =>
      if (condition(state)) execute(state)
      else otherwise(state)



  /**
   * The lenses to modify the state
   */
  protected[this] object StateMachineLenses{
    import monocle.macros.GenLens
    val subState = GenLens[State](_.subState)
    /**
     * Writing a value through this lens also sets quality to Good. Reading returns only the value.
     */
    def varValueValue[V] = UtilityLenses.Simple[VariableValue[V]](_.value)((variableValue,value)=>variableValue.copy(value=value,quality = Quality.Good))

  }
  /**
   * Handles the input for the state machine
   */
  def advance(state:State)(input: Input):StateAndActions

  /**
   * Feeds the future result of SubInput to the state-machine.
   * Especially handles the error case by sending the ErrorState as Input
   */
  final
  protected[this] def feedToStateMachineActor(stateMachineActor:ActorRef, future: Future[SubInput])(implicit executionContext: ExecutionContext):Unit = {
    // Every failure becomes GoToErrorState, so the actor always receives an Input instead of a
    // bare failure. InterpretException comes first so that its own reason is logged.
    future.map(Input.Sub(_)).recover{
      case InterpretException(reason,throwable) =>
        logger.error(reason,throwable)
        Input.GoToErrorState
      case NonFatal(e) =>
        logger.error("Unexpected error",e)
        Input.GoToErrorState
    }.pipeTo(stateMachineActor)
  }

  /**
   * Interprets the sub actions and possibly communicates to an actor in the abstraction hierarch below
   *
   * (the convenient way is to use the ask-Pattern here. Execution context and timeout etc. is only needed in the case
   * that the this method uses the Ask-Pattern)
   */
  final def interpretSubAction(informationModelRoot:ActorRef, stateMachineActor:ActorRef, subAction:SubAction)
                              (implicit actorRefFactory: ActorRefFactory, executionContext: ExecutionContext,  timeout:Timeout) :Unit =
    // Nothing is returned here. The outcome arrives later at stateMachineActor as an Input.
    feedToStateMachineActor(stateMachineActor,interpretSubActionFuture(informationModelRoot,subAction))


  /**
   * Has to be implemented to interpret the side actions.
   *
   * (the convenient way is to use the ask-Pattern here. Execution context and timeout etc. is only needed in the case
   * that the this method uses the Ask-Pattern)
   *
   */
  protected[this] def interpretSubActionFuture(informationModelRoot:ActorRef, subAction:SubAction)
                                              (implicit actorRefFactory: ActorRefFactory, executionContext: ExecutionContext,  timeout:Timeout):Future[SubInput]

}
