package com.valsavel.bpc

import akka.actor.{Actor, ActorRef, ActorSystem, Props}
import akka.pattern.ask
import akka.testkit.{TestKit, TestProbe}
import akka.util.Timeout
import com.renvaro.controller.cloud.api.config.ConfigurableCloudModel
import com.renvaro.controller.cloud.config.InformationModelCloudConfig
import com.renvaro.controller.common.informationmodel.binding.TypedPath
import com.renvaro.controller.common.informationmodel.config.InformationmodelConfigComponent
import com.renvaro.controller.common.informationmodel.events.{Event, EventSink}
import com.renvaro.controller.common.informationmodel.implementation.RootDispatcher
import com.renvaro.controller.common.informationmodel.logic.SystemInitializationActor.InternalSyncInitialized
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.informationmodel.variables.VariableValue
import com.renvaro.controller.common.localization.icu.ICUItemLocalizationComponent
import com.renvaro.controller.utils.akka.{ActorSystemComponent, ActorSystemNamespacedConfigComponent, AkkaLoggingComponent}
import com.typesafe.config.ConfigFactory
import com.valsavel.bpc.config.BpcApplicationConfig
import com.valsavel.bpc.constants.BpcValues
import com.valsavel.bpc.hal.HalActor
import com.valsavel.bpc.history.GlobalHistoryService
import com.valsavel.bpc.processrecords.impl.instrument.{BpcInstrumentProcessRecordsService, DefaultProcessHistoryServiceFactory}
import com.valsavel.bpc.vvs.BpcVesselVariantSelectionProvider
import com.valsavel.bpc.model.BpcInformationModel
import com.valsavel.bpc.sync.{BpcFirmwareUpdateManager, BpcInternalSerialSynchronizationActor}
import com.valsavel.bpc.synch.BpcMappings

import scala.concurrent.Await
import scala.concurrent.duration._

/**
 * Test helper: the device side as the program's start joins it, once per test class, against the boards'
 * stand-in: the information model, the boot-time firmware update with the internal bus
 * synchronization, and the hardware layer with its path mappings.
 */
object Device {
  private[this] var current: Option[DeviceSetup] = None

  /** The running device side, started on first use. */
  def start(): DeviceSetup = synchronized {
    current.getOrElse { val device = new DeviceSetup; current = Some(device); device }
  }

  /** Shuts it down, so that the next test class (or the program's own test) has the boards' ports to itself. */
  def stop(): Unit = synchronized {
    current.foreach(device => TestKit.shutdownActorSystem(device.system))
    current = None
  }
}

/** Built as a class: actors started here must not wait for an object's initialization to finish. */
class DeviceSetup {
  BoardStandIn.start()
  private[this] val storage = java.nio.file.Files.createTempDirectory("bpc-device").toFile
  private[this] val config = ConfigFactory.parseString(
    // a pseudo-terminal on a busy machine answers slower than the boards' RS485 line
    "com.renvaro.controller.modbus.serial.rtu.readTimeout = 500\n" +
    s"""com.valsavel.bpc.storage.storageRoot = "${storage.getPath}"""").withFallback(ConfigFactory.load())
  implicit val system: ActorSystem = ActorSystem("Device", config)

  object components extends InformationmodelConfigComponent with ActorSystemComponent with ActorSystemNamespacedConfigComponent
    with AkkaLoggingComponent with ICUItemLocalizationComponent {
    val actorSystem: ActorSystem = system
    object informationmodelConfig extends InformationmodelConfig with ActorSystemNamespacedConfig
    implicit lazy val localization: ICUItemLocalization = new ICUItemLocalization
    def factory = loggerFactory
  }
  implicit val loggerFactory = components.factory
  val logger = loggerFactory("Device")

  val events = new java.util.concurrent.ConcurrentLinkedQueue[Event]()
  val eventSink: EventSink = new EventSink { def apply(event: Event): Unit = events.add(event) }

  implicit def localization: components.ICUItemLocalization = components.localization
  val applicationConfig = new BpcApplicationConfig(config, loggerFactory)

  private[this] val initProbe = TestProbe()
  val model = new BpcInformationModel(system, new ConfigurableCloudModel(InformationModelCloudConfig(config)))
  val root: ActorRef = system.actorOf(RootDispatcher.props(model.mutableModelDefinition, TestProbe().ref,
    Props(new Actor { def receive = { case m => initProbe.ref ! m } })), "Root")

  system.actorOf(BpcFirmwareUpdateManager.props(root, Props(new BpcInternalSerialSynchronizationActor(root)),
    BpcValues.valueTypeRegistry, BpcValues.symbolListRegistry, applicationConfig), "InternalSynch")
  initProbe.fishForMessage(5.minutes) { case InternalSyncInitialized => true; case _ => false }
  Await.result(HalActor.initializeHal(root, system, logger, BpcMappings(), eventSink)(components.informationmodelConfig, localization), 30.seconds)

  lazy val processRecords = new BpcInstrumentProcessRecordsService(system, applicationConfig, root, TestProbe().ref,
    new DefaultProcessHistoryServiceFactory(system, root, system.actorOf(GlobalHistoryService.props(root)), applicationConfig), loggerFactory)(eventSink)

  lazy val vesselVariants = new BpcVesselVariantSelectionProvider()(system.dispatcher, logger)

  private[this] implicit val timeout: Timeout = Timeout(10.seconds)

  def read[A](path: TypedPath[A]): Option[A] = readValue(path).map(_.value)

  /** The value at the path with its quality and timestamp. */
  def readValue[A](path: TypedPath[A]): Option[VariableValue[A]] =
    Await.result(root ? AddressedV2(path.path, SessionData.defaultSystem, Read), 10.seconds) match {
      case ReadResponse(_, vv: VariableValue[_]) => Some(vv.asInstanceOf[VariableValue[A]])
      case _ => None
    }

  def write[A](path: TypedPath[A], value: A): Any =
    Await.result(root ? AddressedV2(path.path, SessionData.defaultSystem, Write(VariableValue(value)(path.valueType))), 10.seconds)

  /** Waits until the value at the path satisfies the condition; false after the deadline. */
  def await[A](path: TypedPath[A], within: FiniteDuration = 20.seconds)(condition: A => Boolean): Boolean = {
    val deadline = within.fromNow
    while (deadline.hasTimeLeft && !read(path).exists(condition)) Thread.sleep(200)
    read(path).exists(condition)
  }

  def awaitCondition(condition: => Boolean, within: FiniteDuration = 20.seconds): Boolean = {
    val deadline = within.fromNow
    while (deadline.hasTimeLeft && !condition) Thread.sleep(200)
    condition
  }
}
