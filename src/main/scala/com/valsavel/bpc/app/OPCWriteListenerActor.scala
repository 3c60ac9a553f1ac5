/*
 * Records when an OPC client last wrote. The actor subscribes itself to the system's Info log
 * events. Each event whose message starts with the OPC-client-writing text triggers a Write of the
 * current UTC time to the remote access timestamp path, sent to the information model root with
 * the default system session.
 */
package com.valsavel.bpc.app

import akka.actor.{Props, Actor, ActorRef}

import akka.event.Logging.Info
import com.renvaro.controller.common.informationmodel.constants.{NetworkElements, BaseElements}
import BaseElements.NetworkElement
import NetworkElements._
import com.renvaro.controller.common.informationmodel.messages.{Write, AddressedV2, SessionData}
import com.renvaro.controller.common.informationmodel.structure._
import com.renvaro.controller.common.informationmodel.variables.{ValueType, VariableValue}
import com.renvaro.controller.utils.akka._
import com.renvaro.controller.utils.time.nowUTC
import com.valsavel.bpc.constants.BpcElements
import BpcElements._

import org.joda.time.DateTime

private[app] class OPCWriteListenerActor (informationModelRoot: ActorRef) extends Actor with AkkaLogging
{
  private[this] val TimestampPath = NetworkElement / RemoteAccessElement / ServicesElement / OPCServiceElement / LastRemoteAccessTimestampElement

  // OPC client writes are detected through the info log events
  locally(context.system.eventStream.subscribe(self, classOf[Info]))

  override def receive: Receive =
  {
    // Any other message, including Info events with other text, is not matched and falls to Akka's
    // unhandled handling.
    case Info(_, _, message) if message.toString.startsWith("An OPC Client is writing") =>
      informationModelRoot !<- (AddressedV2(TimestampPath, SessionData.defaultSystem, Write(nowVariableValue)))
  }

  /**
   * A def, so each write carries a fresh timestamp.
   */
  private[this] def nowVariableValue: VariableValue[DateTime] = VariableValue(nowUTC)(ValueType.DateTimeValueType)
}

object OPCWriteListenerActor
{
  def props(informationModelRoot: ActorRef): Props = Props(new OPCWriteListenerActor(informationModelRoot))
}
