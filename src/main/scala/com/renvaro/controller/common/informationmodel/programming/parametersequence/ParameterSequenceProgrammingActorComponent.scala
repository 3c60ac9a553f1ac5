/*
 * Tracks, inside a programming actor, which sequence parameters are enabled, and builds default
 * program steps from the parameters' default values. On start the actor subscribes to the Enabled
 * element under each parameter path in the information model. Changes to that element, or the
 * element being absent, fill a per-parameter state map. Once every parameter has a state, the
 * actor pushes the enabled set to every actor that asked for it. Its own handlers are tried before
 * the inherited behaviour.
 */
package com.renvaro.controller.common.informationmodel.programming.parametersequence

import akka.actor.{ActorRef, Terminated}
import com.renvaro.controller.common.informationmodel.InformationModelComponent
import com.renvaro.controller.common.informationmodel.constants.FunctionSubElements._
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.informationmodel.programming.DefaultProgrammingActorComponent
import com.renvaro.controller.common.informationmodel.structure.{CanonicalPath, `*::`}
import com.renvaro.controller.common.informationmodel.variables.ValueOnly
import com.renvaro.controller.utils.logging.DefaultLoggingComponent

trait ParameterSequenceProgrammingActorComponent extends DefaultProgrammingActorComponent with ParameterSequenceProgrammingActorApiComponent with ParameterSequenceValidationComponent {
  this: ParameterSequenceProgrammingComponent
    with ParameterSequenceProgramPersistenceActorComponent
    with ParameterSequenceValidationComponent
    with ParameterSequenceProgrammingExecutionComponent
    with InformationModelComponent
    with DefaultLoggingComponent =>

  import ParameterSequenceProgrammingActorApi._

  protected trait ParameterSequenceProgrammingActor extends ProgrammingActor with ParameterSequenceValidation with DefaultLogging {

    /**
     * Filled only by updateEnabledState and keyed by parameter, so repeated updates for one path
     * replace its entry rather than add one.
     */
    private[this] var _enabledStates: Map[Parameter, Boolean] = Map.empty
    /**
     * True once every parameter has reported a state. Until then, enabled sets are not sent to
     * subscribers.
     */
    private[this] def enabledStatesValid: Boolean = _enabledStates.size == allParameters.size

    /**
     * The enabled parameters. This may only be used if it has been ensured, that the enabled states have been
     * retrieved from the information model already. It can be ensured outside of this trait by handling Changed
     * messages or by checking that the [[enabledStatesValid]] method returns true.
     */
    protected[this] def enabledParameters: Set[Parameter] = {
      if (!enabledStatesValid) {
        //this is a bug and needs to be fixed.
        logger.error("This is a bug. The enabled parameters are used before calculated.")
      }
      // Keeps parameters whose state is true and that are not ignored. Typed parameters must also
      // carry metadata, and parameters matching none of the cases are dropped.
      _enabledStates collect {
        case (parameter: AbstractTypedParameter[_], true) if parameter.metadata.isDefined && !ignoreParameters.contains(parameter) => parameter
        case (parameter: SetPointControlledStateParameter, true) if !ignoreParameters.contains(parameter)=> parameter
        case (parameter: StateParameter, true) if !ignoreParameters.contains(parameter) => parameter
      } toSet
    }

    /**
     * Each parameter is indexed by its canonical path, so information model replies, which carry
     * only a path, can be mapped back to a parameter.
     */
    private[this] val functionParameterByPath: Map[CanonicalPath, Parameter] = {
      allParameters map {
        case pp: PathParameter => pp.path -> pp
      } toMap
    }

    /**
     * One default value per parameter, in the iteration order of the path map.
     */
    protected[this] def createParameterSequence(): scala.collection.immutable.Seq[Parameter#Value] = functionParameter.map(_.defaultValue).toIndexedSeq

    private def functionParameter: Seq[Parameter] = functionParameterByPath.toSeq.map(_._2)

    protected[this] def createDefaultStep(): Step = new Step(defaultStepDuration, createParameterSequence())

    private[this] var _paramEnabledSubscribers: Seq[ActorRef] = Seq.empty

    @throws[Exception](classOf[Exception])
    override def preStart(): Unit = {
      //at first start we have to request the Enabled value from the configuration.
      super.preStart()

      // Registers one Enabled subscription per parameter path. The answers arrive later as Changed
      // or PathNotFound messages.
      functionParameterByPath foreach {
        case (path: CanonicalPath, _) =>
          requestFunctionInformation(path)
      }
      // forces the metadata of the path parameters to be retrieved
      retrievedMetaDataOfPathParameters
    }

    private def updateEnabledState(path: CanonicalPath, newState: Boolean): Unit = {
      functionParameterByPath.get(path) foreach { fp=>
        // Drops any entry for the same path before adding the new state, so each path keeps at
        // most one entry.
        _enabledStates = _enabledStates.filterNot {
          case (p: PathParameter, _) => p.path == path
          case _ => false
        } + (fp -> newState)
      }
    }

    private def requestFunctionInformation(path: CanonicalPath): Unit = {
      informationModelRoot ! AddressedV2(
        path / EnabledElement,
        SessionData.defaultSystem,
        Subscribe(SubscriptionProperties.defaultForAnyVariableValue()))
    }

    def handleSubscriptions: Receive = {
      // Splits the changed path into its parent and a last element equal to EnabledElement. The
      // parent is the parameter's path, and only Boolean values match.
      case Changed(`*::`(path, `EnabledElement`), _, ValueOnly(newState: Boolean)) =>
        updateEnabledState(path.canonicalized, newState)
        notifySubscribersIfEnabledInfoPresent()

      case PathNotFound(`*::`(path, `EnabledElement`), lastFound, _:Subscribe) =>
        // The subscription failed, and the deepest existing node is the parameter itself, so it
        // has no Enabled element and counts as enabled. If the parameter path is missing too, no
        // state is recorded.
        if(lastFound == path){
          updateEnabledState(path.canonicalized, true)
          notifySubscribersIfEnabledInfoPresent()
        }
      case SubscribeParameterEnabledChanges =>
        logger.debug("SubscribeParameterEnabledChanges received.")
        // Watching the subscriber yields a Terminated message when it stops, which removes it from
        // the list.
        context.watch(sender())
        _paramEnabledSubscribers :+= sender()
        // A subscriber arriving after all states are known gets the current set at once. Otherwise
        // it waits for the broadcast.
        if( enabledStatesValid ){
          notifyEnabledStates(sender())
        }

      case Terminated(terminatedActor: ActorRef) =>
        _paramEnabledSubscribers = _paramEnabledSubscribers filterNot {
          case `terminatedActor` => true
          case _ => false
        }
    }

    def handleOther: Receive = {
      case GetAllParameter =>
        sender ! AllParameters(functionParameter)
    }

    /**
     * This will notify the current subscribers if enabledStatesValid.
     */
    private def notifySubscribersIfEnabledInfoPresent(): Unit = {
      if (enabledStatesValid) {
        _paramEnabledSubscribers foreach {
          subscriber =>
            notifyEnabledStates(subscriber)
        }
      }
    }

    def handleStepMessages: Receive = {
      case AddDefaultStepToProgram(id) =>
        logger.debug(s"Adding default step to program with id $id")
        // The original sender is passed along so the persistence actor can reply to it directly.
        persistenceActor ! PersistenceActorApi.AppendStepToProgram(id, createDefaultStep(), sender())
    }

    /**
     * @param target The actor the message is sent to.
     */
    private[this] def notifyEnabledStates(target: ActorRef): Unit = {
      // Sends every parameter whose state is true, without the ignore and metadata filters applied
      // by enabledParameters.
      val enabledParameters = _enabledStates.collect {
        case (param, true) => param
      }.toSeq
      target ! EnabledParameters(enabledParameters)
    }
    /**
     * Order matters: these handlers take precedence over the inherited receive for any message
     * they match.
     */
    override def receive: Receive = handleSubscriptions orElse handleStepMessages orElse handleOther orElse super.receive
  }

}
