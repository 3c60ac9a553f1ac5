/*
 * Defines the contract for a cloud connection: status and reason types, send outcomes, and a trait
 * that keeps observer registries. Implementations supply open, close, sendMessage and state, and
 * call the protected inform methods to forward status values and property changes as actor
 * messages to registered ActorRefs. Status observers sit in one set, while property observers are
 * grouped by DesiredProperty in a map. Registering and unregistering changes vars held by each
 * trait instance.
 */
package com.renvaro.controller.cloud.api

import java.io.IOException

import akka.actor.ActorRef
import com.renvaro.controller.cloud.api.property.{DesiredProperty, DevicePropertyChanged}

import scala.concurrent.{ExecutionContext, Future}

object CloudConnection {
  trait ConnectionProperties

  /**
   * Each status carries the reason that caused it. Only Connected narrows its reason to
   * ConnectedReason, so a Connected value cannot be built with a disconnect reason.
   */
  sealed trait ConnectionStatus {
    def changeReason: ConnectionStatusChangeReason
  }
  object ConnectionStatus {
    case class Connected(changeReason: ConnectedReason) extends ConnectionStatus
    case class Disconnected(changeReason: ConnectionStatusChangeReason) extends ConnectionStatus
    case class Reconnecting(changeReason: ConnectionStatusChangeReason) extends ConnectionStatus
    case class Unknown(changeReason: ConnectionStatusChangeReason) extends ConnectionStatus
  }

  sealed trait ConnectionStatusChangeReason {
    def reason: String
  }
  sealed trait ConnectedReason extends ConnectionStatusChangeReason
  /**
   * A disconnect reason may hold the throwable behind it. The two fixed case objects always give
   * None.
   */
  sealed trait DisconnectedReason extends ConnectionStatusChangeReason {
    def exceptionReason: Option[Throwable]
  }
  object ConnectionStatusChangeReason {
    case object ConnectionOk extends ConnectedReason                                    { override val reason: String = "CONNECTION_OK" }
    case object ConnectionNotYetOpened extends DisconnectedReason                       { override val reason: String = "CONNECTION_NOT_YET_OPENED" ; override val exceptionReason: Option[Throwable] = None}
    case object ConnectionClosed extends DisconnectedReason                             { override val reason: String = "CONNECTION_CLOSED" ; override val exceptionReason: Option[Throwable] = None}
    case class ConnectionCredentialBad(reason: String, exceptionReason: Option[Throwable] = None) extends DisconnectedReason
    case class ConnectionNetworkBad(reason: String, exceptionReason: Option[Throwable] = None) extends DisconnectedReason
    /**
     * This reason is neither connected nor disconnected, so it fits Disconnected, Reconnecting or
     * Unknown but not Connected.
     */
    case class ConnectionUnknownReason(reason: String) extends ConnectionStatusChangeReason
  }

  sealed trait SendResponse {
    def message: SerializedMessage[_]
  }

  sealed trait SendGoodResponse extends SendResponse
  /**
   * Both bad outcomes carry a text reason. Failure can also hold a cause, while TryLater cannot.
   */
  sealed trait SendBadResponse extends SendResponse { def reason: String }
  object SendResponse {
    case class Success(message: SerializedMessage[_]) extends SendGoodResponse
    case class Failure(message:SerializedMessage[_], reason:String, cause: Option[Throwable] = None) extends SendBadResponse
    case class TryLater(message: SerializedMessage[_], reason: String) extends SendBadResponse
  }

}
import CloudConnection._
trait CloudConnection {

  /**
   * Because this is a Set, registering the same actor twice keeps one entry, and that actor gets
   * each status once.
   */
  private[this] var statusChangeObservers: Set[ActorRef] = Set.empty
  private[this] var propertiesChangeObservers: Map[DesiredProperty[_], Seq[ActorRef]] = Map.empty

  def registerStatusChangeObserver(statusChangeObserver: ActorRef): Unit = {
    statusChangeObservers += statusChangeObserver
  }
  def unregisterStatusChangeObserver(statusChangeObserver: ActorRef): Unit = {
    statusChangeObservers -= statusChangeObserver
  }
  protected[this] def informStatusChangeObservers(newState: ConnectionStatus): Unit =
    statusChangeObservers.foreach(_ ! newState)


  /**
   * The observer is appended even if it is already listed, so a double subscription delivers each
   * change twice.
   */
  def subscribeProperty(property: DesiredProperty[_], observer: ActorRef): Unit = {
    val newList = propertiesChangeObservers.get(property) match {
      case Some(otherObservers) => otherObservers :+ observer
      case None => Seq(observer)
    }

    propertiesChangeObservers = propertiesChangeObservers.updated(property, newList)
  }
  def unsubscribeProperty(property: DesiredProperty[_], observer: ActorRef): Unit = {

    val newList = propertiesChangeObservers.get(property) match {
      // This removes every copy of the observer. When none remain, the key is dropped below, so
      // the map never keeps an empty list.
      case Some(existingObservers) => existingObservers.filterNot(_ == observer)
      case None => Seq.empty
    }

    if(newList.isEmpty) {
      propertiesChangeObservers -= property
    } else {
      propertiesChangeObservers = propertiesChangeObservers.updated(property, newList)
    }
  }
  protected[this] def informPropertyChange[T](change: DevicePropertyChanged[T]): Unit = {
    // A property with no subscribers yields an empty sequence, so nothing is sent.
    propertiesChangeObservers.get(change.property).toSeq.flatten.foreach(_ ! change)
  }

  /**
   * Each implementation fixes ConnProp to its own ConnectionProperties subtype.
   */
  type ConnProp <: ConnectionProperties

  @throws[IOException]
  def open(): Unit
  def close(): Unit
  def sendMessage(message: SerializedMessage[_])(implicit ec: ExecutionContext): Future[SendResponse]
  def state: ConnectionStatus
}
