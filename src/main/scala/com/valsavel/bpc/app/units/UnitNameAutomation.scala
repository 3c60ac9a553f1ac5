/*
 * Keeps each unit's name in step with the system name. On creation the actor subscribes to the
 * system name path in the information model. On each good-quality string change it writes
 * "systemName unitName" to every unit realm's name element. If the path is missing, the actor
 * stops; if the subscription is terminated, it subscribes again.
 */
package com.valsavel.bpc.app.units

import akka.actor.{Actor, ActorRef, Props}
import com.renvaro.controller.common.informationmodel.constants.BaseElements._
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.informationmodel.structure._
import com.renvaro.controller.common.informationmodel.symbollists.Quality.QualityClassification
import com.renvaro.controller.common.informationmodel.variables.ValueType._
import com.renvaro.controller.common.informationmodel.variables.{ValueOnly, VariableValue}
import com.renvaro.controller.utils.akka.AkkaLogging
import com.valsavel.bpc.app.units.UnitNameAutomation.SystemNamePath
import com.valsavel.bpc.realm.BpcUnitRealm

class UnitNameAutomation private (informationModelRoot: ActorRef, units: Set[BpcUnitRealm]) extends Actor with AkkaLogging {
  
  /**
   * Built once and sent unchanged by every subscribe call; it asks only for string variable
   * values.
   */
  private[this] val subscribeOperation = {
    val subscriptionDetails = SubscriptionProperties.forVariableValue(
      includeOwnChanges = false
    )(StringValueType)
    Subscribe(subscriptionDetails)
  }

  // The system name subscription is requested as soon as the actor is created
  subscribe()
  
  def receive: Receive = running
  
  private[this] def running: Receive = {
    // Changes whose quality is not good, or whose value is not a string, match no case and are
    // left unhandled.
    case Changed(SystemNamePath, _, value @ ValueOnly(StringValueType(systemName))) if value.quality.isGood =>
      logger.debug(s"System name changed to $systemName. Adjusting unit names for ${units.map(_.rootPath)}")
      units.foreach(writeUnitName(systemName, _))
      
    case PathNotFound(SystemNamePath, _, _) =>
      logger.error("A system without a name is like a cash check without a signature: worthless. Shutting down.")
      context stop self
      
    case SubscriptionTerminated(SystemNamePath) =>
      logger.warn("System name subscription was terminated. That is not a good sign. Attempting to re-subscribe...")
      // Resubscribing has no retry limit, so each termination triggers one more request.
      subscribe()
  }
  
  private[this] def writeUnitName(systemName: String, realm: BpcUnitRealm): Unit = {
    val path = realm.resolvePath(NameElement)
    val data = SessionData.defaultSystem
    // Example: system name "Plant" and realm name "Pump1" give "Plant Pump1".
    val name = systemName + " " + realm.name
    informationModelRoot ! AddressedV2(path, data, Write(VariableValue(name)(StringValueType)))
  }

  private[this] def subscribe(): Unit = informationModelRoot ! AddressedV2(SystemNamePath, SessionData.defaultSystem, subscribeOperation)
}

object UnitNameAutomation {
  def props(informationModelRoot: ActorRef, units: Set[BpcUnitRealm]) = Props(new UnitNameAutomation(informationModelRoot, units))

  /**
   * Used both to subscribe and to match replies in receive, so both use the same canonicalized
   * path.
   */
  private val SystemNamePath: Path = (NameElement: Path).canonicalized
}
