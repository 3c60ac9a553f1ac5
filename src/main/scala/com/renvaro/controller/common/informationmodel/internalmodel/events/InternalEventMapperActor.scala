/*
 * Maps each incoming InternalEvent to an information-model Event and passes it to a forwarding
 * event sink. Before any message is handled, preStart loads the device's event package using file
 * patterns built from the device info and a fixed basename. createEvent then chains three lookups
 * (device, the component for the event's context, the loaded packages) and asks that component
 * type's package to build the event, using a generic unknown-event definition whenever any lookup
 * yields nothing.
 */
package com.renvaro.controller.common.informationmodel.internalmodel.events

import java.io.InputStream

import akka.actor.{Actor, ActorRef, Props}
import com.renvaro.controller.common.informationmodel.events.backends.ForwarderEventSinkComponent
import com.renvaro.controller.common.informationmodel.events.{Event, EventSink}
import com.renvaro.controller.common.informationmodel.structure.CanonicalPath
import com.renvaro.controller.common.informationmodel.InformationModelComponent
import com.renvaro.controller.utils.akka.AkkaLogging
import com.renvaro.controller.utils.io.FileUtils

object InternalEventMapperActor {
  def props(informationModelRoot: ActorRef, deviceInfo: DeviceInfo) =
    Props(new InternalEventMapperActor(informationModelRoot, deviceInfo))

  /**
   * Builds the file name patterns from the device info plus the basename below; preStart passes
   * them to initDeviceEventPackage.
   */
  protected[events] def systemSymptomCodeFilePatterns(devInfo: DeviceInfo) = DeviceInfoFilePatterns(devInfo, InternalEventMapperActor.Basename)
  private val Basename = "systemsymptomcodes"
}

class InternalEventMapperActor(val informationModelRoot: ActorRef, devInfo: DeviceInfo)
  extends Actor
  with AkkaLogging
  with SystemSymptomCodes
  with InformationModelComponent
  with ForwarderEventSinkComponent {

  implicit val eventSink: EventSink = ForwarderEventSink()

  /**
   * Computed once at construction so every event built by receive reuses the same canonical
   * context path.
   */
  private[this] val canonicalizedContextPath = devInfo.contextPath.canonicalized

  override def receive: Receive = {
    // Only InternalEvent messages are matched; any other message is left unhandled.
    case e: InternalEvent => eventSink(createEvent(e, canonicalizedContextPath))
  }

  @throws(clazz = classOf[Exception])
  override def preStart(): Unit = {
    super.preStart()
    // Runs before the actor takes its first message, so lookups in createEvent see the loaded
    // packages; an exception here makes the actor fail to start.
    initDeviceEventPackage(devInfo.deviceId, InternalEventMapperActor.systemSymptomCodeFilePatterns(devInfo))

  }

  override val doNextBeforeStartDocument = false

  protected[events] def firstResourceFromPaths(modelFiles: Seq[String]): Option[InputStream] = FileUtils.firstResourceFromPaths(modelFiles)

  // Looks up the event package of the component addressed by the event's context;
  // falls back to the generic unknown internal event if none is found.
  def createEvent(internalEvent: InternalEvent, informationModelContext: CanonicalPath): Event = (
    for {
      device ← device
      component ← device.componentForContext(internalEvent.context)
      eventPackage ← eventPackages
    } yield eventPackage(component.componentTypeId).createEventWithOptPrefix(internalEvent, component.prefix, informationModelContext)
    ).getOrElse(InternalEventPackage.unknownInternalEvent(internalEvent.context, internalEvent.code, internalEvent.id, "unknown", informationModelContext, visibility = uIntToVisibility(internalEvent.visibility), priority = internalEvent.priority))

}
