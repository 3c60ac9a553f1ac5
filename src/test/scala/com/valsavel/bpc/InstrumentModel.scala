/*
 * Builds the instrument's information model under a root dispatcher in its own actor system, with
 * the event log and user management. Tests get blocking read, write and wait helpers. Requests go
 * to the root as AddressedV2 messages in the default system session and are awaited for up to five
 * seconds.
 */
package com.valsavel.bpc

import java.nio.file.Files

import akka.actor.{Actor, ActorRef, ActorSystem, Props}
import akka.pattern.ask
import akka.testkit.TestKit
import akka.util.Timeout
import com.renvaro.controller.cloud.api.config.ConfigurableCloudModel
import com.renvaro.controller.cloud.config.InformationModelCloudConfig
import com.renvaro.controller.common.informationmodel.implementation.RootDispatcher
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.variables.{ValueType, VariableValue}
import com.renvaro.controller.common.localization.icu.{ICUItemLocalizationComponent, ICULocalizationComponent}
import com.renvaro.controller.utils.akka.{ActorSystemComponent, AkkaLoggingComponent}
import com.typesafe.config.ConfigFactory
import com.valsavel.bpc.auth.InstrumentControllerUserManagement
import com.valsavel.bpc.model.{BpcEventLogComponent, BpcInformationModel}

import scala.concurrent.duration._
import scala.concurrent.Await

/**
 * Test helper: the instrument's information model under its root dispatcher, with the event log and the user
 * management, as the program's start builds them (databases in a temporary directory).
 */
class InstrumentModel(name: String) {
  /**
   * Both persistence databases are redirected into this one fresh directory. The remaining
   * settings come from the loaded defaults.
   */
  private[this] val dir = Files.createTempDirectory(name).toFile.getPath
  val config = ConfigFactory.parseString(
    s"""com.renvaro.controller.persistence {
       |  EventLogPersistenceDatabase.storagePath = "$dir"
       |  AuthPersistenceDatabase.storagePath = "$dir"
       |}""".stripMargin).withFallback(ConfigFactory.load())
  implicit val system: ActorSystem = ActorSystem(name, config)

  /**
   * Mixes in the logging, actor-system and localization components, so the logger factory and ICU
   * localization come from this system.
   */
  object components extends AkkaLoggingComponent with ActorSystemComponent with ICUItemLocalizationComponent {
    val actorSystem: ActorSystem = system
    implicit lazy val localization: ICUItemLocalization = new ICUItemLocalization
    def factory = loggerFactory
  }
  implicit val loggerFactory = components.factory
  implicit def localization: components.ICUItemLocalization = components.localization

  private[this] var rootRef: ActorRef = _
  val eventLog = new BpcEventLogComponent(system, rootRef)
  // The event log is built first because the dispatcher is handed its event log actor. The last
  // Props is an actor that ignores every message.
  rootRef = system.actorOf(RootDispatcher.props(
    new BpcInformationModel(system, new ConfigurableCloudModel(InformationModelCloudConfig(config))).modelDefinition,
    eventLog.eventLogActor, Props(new Actor { def receive = Actor.emptyBehavior })))
  val root: ActorRef = rootRef

  /**
   * Lazy, so user management is built only when a test asks for it. It gets its own ICU
   * localization.
   */
  lazy val userManagement = new InstrumentControllerUserManagement(system, root, eventLog.eventSink, system.dispatcher,
    new ICULocalizationComponent { implicit lazy val localization: ICULocalization = new ICULocalization }.localization)

  private[this] implicit val timeout: Timeout = Timeout(5.seconds)

  /**
   * Returns the plain value of a read, or the whole reply when it is not a ReadResponse with a
   * value, so failures show up in assertions.
   */
  def read(path: Path): Any =
    Await.result(root ? AddressedV2(path, SessionData.defaultSystem, Read), 5.seconds) match {
      case ReadResponse(_, vv: VariableValue[_]) => vv.value
      case other => other
    }

  /**
   * The reply is awaited, so the write has been handled when this returns, but its content is
   * discarded.
   */
  def write[A: ValueType](path: Path, value: A): Unit =
    Await.result(root ? AddressedV2(path, SessionData.defaultSystem, Write(VariableValue(value))), 5.seconds)

  /** Waits until the condition holds; false after the deadline. */
  def await(condition: => Boolean, within: FiniteDuration = 20.seconds): Boolean = {
    val deadline = within.fromNow
    // Polls every 100 ms and evaluates the condition once more after the loop, so a result that
    // arrives at the deadline still counts.
    while (deadline.hasTimeLeft && !condition) Thread.sleep(100)
    condition
  }

  def shutdown(): Unit = TestKit.shutdownActorSystem(system)
}
