/*
 * Keeps three values stored in EEPROM (device serial, type id and production access) in step with
 * the information model. Building the component starts one actor. On start the actor writes the
 * current EEPROM values into the model under the default system session, then subscribes to the
 * serial, type id and access command variables. Each change it is notified of is stored through
 * EepromAccess, and the value EepromAccess then returns is written back to the model under the
 * changing subject's session. shutdown stops the actor.
 */
package com.valsavel.bpc.eeprompersistence

import akka.actor.{Actor, PoisonPill, ActorRef, ActorSystem, Props}
import com.renvaro.controller.utils.akka.AkkaLogging
import com.renvaro.controller.common.informationmodel.logic.DispatcherKeys._
import com.renvaro.controller.common.informationmodel.constants._
import com.renvaro.controller.common.informationmodel.constants.BaseElements.NetworkElement
import com.renvaro.controller.common.informationmodel.constants.NetworkElements.ProductionAccessElement
import com.renvaro.controller.common.informationmodel.structure._
import com.renvaro.controller.common.informationmodel.variables._
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.informationmodel.binding.PathWithTyped
import com.renvaro.controller.common.informationmodel.symbollists.ProductionAccess
import com.renvaro.controller.common.informationmodel.constants.device.ComponentElements
import com.valsavel.controller.common.systeminformation.EepromAccess
import com.valsavel.bpc.realm.BpcDeviceRealm
import com.renvaro.controller.common.informationmodel.variables.ValueType.StringValueType


class BpcEepromPersistenceComponent(actorSystem: ActorSystem, informationModelRoot: ActorRef) {

  /**
   * Actor implementation
   */
  class EepromPersistenceActor(informationModelRoot: ActorRef) extends Actor with AkkaLogging {


    private[this] val SerialPath = BpcDeviceRealm.resolvePath(PathElement.elementToPath(BaseElements.GeneralElementName) / GeneralElements.SerialNumberElement)
    private[this] val TypeIdPath = BpcDeviceRealm.resolvePath(PathElement.elementToPath(BaseElements.GeneralElementName) / ComponentElements.TypeIdElement)
    private[this] val productionAccessPath = (Path.empty / NetworkElement / ProductionAccessElement)
    /**
     * AccessState and AccessCmd are canonicalized, and SerialPath and TypeIdPath are
     * realm-resolved. Because of this they can serve as stable-identifier patterns in
     * handleVariableChange, where an incoming path matches only if it equals one of these values.
     */
    private[this] val AccessState = (productionAccessPath / FunctionSubElements.StateElement).canonicalized
    private[this] val AccessCmd = (productionAccessPath / FunctionSubElements.CmdElement).canonicalized


    /**
     * The current EEPROM values are published before the subscriptions are sent, so the model
     * holds real values from the actor's first moments.
     */
    override def preStart() {
      this.updateSerial(SessionData.defaultSystem)
      this.updateProductionAccess(SessionData.defaultSystem)
      this.updateTypeId(SessionData.defaultSystem)
      subscribe()
    }

    private[this] def subscribe() {
      informationModelRoot ! new AddressedV2(PathWithTyped(SerialPath).path, SessionData.defaultSystem,
        new Subscribe(SubscriptionProperties.forVariableValue(false)(StringValueType)))
      informationModelRoot ! new AddressedV2(PathWithTyped(AccessCmd).path, SessionData.defaultSystem,
        new Subscribe(SubscriptionProperties.forVariableValue(false)(ProductionAccess.Cmd.ValueType)))
      informationModelRoot ! new AddressedV2(PathWithTyped(TypeIdPath).path, SessionData.defaultSystem,
        new Subscribe(SubscriptionProperties.forVariableValue(false)(StringValueType)))
    }

    def receive: Receive = {

      // Only changes that carry a variable property and a VariableValue are handled. Any other
      // message is unhandled.
      case Changed(path, Some(variableProperty), changedValue: VariableValue[_]) =>
        handleVariableChange(path, changedValue)

      // Responses arrive for the update writes and the command reset. Only Failed and Rejected are
      // logged, and all other outcomes are ignored.
      case WriteResponse(path, _, _, validationReport) =>
        validationReport match {
          case ValidationReport.Failed | ValidationReport.Rejected => logger.error("write to " + path + " failed")
          case _ =>
        }
    }

    private[this] def handleVariableChange(path: Path, changedValue: VariableValue[_]) {
      // The write-back is tagged with the subject that made the change, while the command reset
      // below uses the default system session.
      val sessionData = new DefaultSessionData(changedValue.subjectId)
      (path, changedValue) match {
        // Each case stores the new value first, then writes back what EepromAccess reports, so the
        // model shows the stored result rather than the requested value.
        case (SerialPath, ValueOnly(StringValueType(newValue))) =>
          EepromAccess.storeDeviceSerial(newValue)
          updateSerial(sessionData)
        case (AccessCmd, ValueOnly(ProductionAccess.Cmd(cmd))) =>
          EepromAccess.writeProductionAccess(cmd)
          updateProductionAccess(sessionData)
          //reset command to nothing
          informationModelRoot ! AddressedV2(AccessCmd, SessionData.defaultSystem, Write(VariableValue(ProductionAccess.Cmd.Nothing)(ProductionAccess.Cmd.ValueType)))
        case (TypeIdPath, ValueOnly(StringValueType(newValue))) =>
          EepromAccess.storeDeviceTypeId(newValue)
          updateTypeId(sessionData)
        // A known path whose value fails its type extractor also ends up here and is only logged.
        case _ => logger.warn("received unexpected change:  " + path + ", " + changedValue)
      }
    }


    private[this] def updateSerial(receivedSessionData: SessionData) {
      informationModelRoot ! AddressedV2(PathWithTyped(SerialPath).path, receivedSessionData, Write(EepromAccess.deviceSerial(logger, receivedSessionData.subjectId)))
    }

    private[this] def updateProductionAccess(receivedSessionData: SessionData) {
      informationModelRoot ! AddressedV2(PathWithTyped(AccessState).path, receivedSessionData, Write(EepromAccess.productionAccess(logger, receivedSessionData.subjectId)))
    }

    private[this] def updateTypeId(receivedSessionData: SessionData) {
      informationModelRoot ! AddressedV2(PathWithTyped(TypeIdPath).path, receivedSessionData, Write(EepromAccess.deviceTypeId(logger, receivedSessionData.subjectId)))
    }

  }

  /**
   * Akka Actor Props
   */
  object BpcEepromPersistenceActor {
    /**
     * The actor runs on the dispatcher named by PersistenceIoDispatcher rather than the system
     * default.
     */
    def props: Props = Props(new EepromPersistenceActor(informationModelRoot)).withDispatcher(PersistenceIoDispatcher)
  }

  /**
   * The actor is created when the component is constructed, so preStart runs without any further
   * call.
   */
  val persistenceActor = actorSystem.actorOf(BpcEepromPersistenceActor.props)

  def shutdown() {
    // PoisonPill is queued behind messages already sent, so earlier changes are still processed
    // before the actor stops.
    persistenceActor ! PoisonPill
  }
}
