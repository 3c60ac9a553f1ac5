/*
 * Actor that asks the information model, at start, for a boolean at the network remote access
 * enabled path and starts or stops web services on each reported change. preStart sends the
 * subscription to the information model root and then installs watchForChanges as the behaviour. A
 * true value starts services through the WebServiceSwitch with the stored production access state,
 * and false stops them. A wrong value type, a domain at the path or a missing path is logged as an
 * error and stops the actor, while any other message is only warned about.
 */
package com.valsavel.bpc.sync

import akka.actor.{Actor, ActorLogging, ActorRef, Props}
import com.renvaro.controller.common.informationmodel.binding.TypedPath
import com.renvaro.controller.common.informationmodel.constants.FunctionSubElements.EnabledElement
import com.renvaro.controller.common.informationmodel.constants.NetworkElements.RemoteAccessElement
import com.renvaro.controller.common.informationmodel.logic.NetworkServiceLogicComponent.ServiceEnablerParams
import com.renvaro.controller.common.informationmodel.messages.SessionData.defaultSystem
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.informationmodel.structure.PathElement.elementToPath
import com.renvaro.controller.common.informationmodel.utils.typed.TypedPathChanged.Implicits.toTypedPathChangedOps
import com.renvaro.controller.common.informationmodel.symbollists.ProductionAccess.State.Symbol
import com.renvaro.controller.common.informationmodel.variables.ValueType.BooleanValueType
import com.renvaro.controller.common.informationmodel.variables.VariableValue
import com.renvaro.controller.common.servicebinding.app.WebServiceSwitch
import com.renvaro.controller.utils.akka.NameWithSequenceNumberSupport
import com.renvaro.controller.utils.types.ADT
import com.renvaro.controller.common.informationmodel.constants.BaseElements.NetworkElement

/** Subscribes to the remote access state in the information model and starts/stops the web services
  * when the state changes.
  */
class RemoteAccessSwitchActor(parameters: RemoteAccessSwitchActor.Parameters) extends Actor with ActorLogging {
  import RemoteAccessSwitchActor._
  /**
   * Matches nothing; preStart swaps in watchForChanges before any message is handled.
   */
  override def receive: Receive = PartialFunction.empty

  override def preStart() = {
    // Subscribes for boolean variable values with includeOwnChanges set to false.
    parameters.informationModelRoot ! AddressedV2(RemoteAccessPath.path, defaultSystem, Subscribe(SubscriptionProperties.forVariableValue(includeOwnChanges = false)(BooleanValueType)))
    context.become(watchForChanges)
  }

  private def watchForChanges: Receive = {
    // The typed extractor matches only a boolean change at RemoteAccessPath, so it must come
    // before the untyped Changed cases, which would also match that path.
    case RemoteAccessPath.changed(_, newState) =>
      if (newState.value) {
        // Extended logging is always off here, and the production access state is fixed when the
        // actor is built.
        parameters.remoteServiceSwitch.startWebServices(ServiceEnablerParams(remoteAccessIsEnabled = true, parameters.productionAccessState, extendedLoggingEnabled = false))
      } else {
        parameters.remoteServiceSwitch.stopWebServices()
      }
    case Changed(RemoteAccessPath.path, _, value: VariableValue[_]) =>
      completeWithError(s"Received wrong value type from remote access path ${value.valueType}")
    case Changed(RemoteAccessPath.path, _, info: DomainInfo) =>
      completeWithError(s"Remote access path points to a domain $info")
    // Any PathNotFound stops the actor, whatever path it names.
    case PathNotFound(_, lastFound, _) =>
      completeWithError(s"Remote access path was not found. Last found path is $lastFound")
    case other => log.warning(s"Received unexpected message: $other")
  }

  /**
   * Stops the actor after logging, with no retry.
   */
  private def completeWithError(message: String): Unit = {
    log.error(message)
    context.stop(self)
  }
}

object RemoteAccessSwitchActor extends NameWithSequenceNumberSupport {
  private[sync] val RemoteAccessPath = TypedPath[Boolean](NetworkElement / RemoteAccessElement / EnabledElement)

  final case class Parameters(informationModelRoot: ActorRef, remoteServiceSwitch: WebServiceSwitch, productionAccessState: Symbol) extends ADT {
    def props: Props = RemoteAccessSwitchActor.props(this)
  }

  def props(parameters: Parameters) = Props(new RemoteAccessSwitchActor(parameters))
}
