/*
 * Sends one Browse for the base path at startup and, when the reply describes a device collection
 * at that path, starts one maintenance and qualification monitor per child device, then stops.
 * preStart sends the request, and receive handles the single reply it cares about. The supervisor
 * allows a child five restarts within two seconds under the default decider.
 */
package com.renvaro.controller.common.informationmodel.logic.maintenance

import akka.actor._
import com.renvaro.controller.common.informationmodel.InformationModelComponent
import com.renvaro.controller.common.informationmodel.events.backends.ForwarderEventSinkComponent
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.informationmodel.patterns.DeviceCollection
import com.renvaro.controller.common.informationmodel.structure.{ Path, PathResolving }
import com.renvaro.controller.common.informationmodel.config.InformationmodelConfigComponent
import com.renvaro.controller.utils.akka.{AkkaLogging, ActorNamespacedConfigComponent}
import com.renvaro.controller.common.informationmodel.events.EventSink

import scala.concurrent.duration._

class MaintenanceAndQualificationDevicesActor(val informationModelRoot: ActorRef, val basePath: Path)(implicit val eventSink: EventSink)
  extends Actor with AkkaLogging with PathResolving
  with ForwarderEventSinkComponent
  with InformationModelComponent
  with InformationmodelConfigComponent
  with ActorNamespacedConfigComponent {

  object informationmodelConfig extends InformationmodelConfig with ActorNamespacedConfig

  /**
    * Starts device detection in collection
    */
  override def preStart() {
    // The request goes through the information model root with the default system session, and the
    // reply comes back to receive as a BrowseResponse.
    informationModelRoot ! AddressedV2(basePath, SessionData.defaultSystem, Browse)
  }

  /**
    * Actors supervisor strategy
    */
  override def supervisorStrategy: SupervisorStrategy = OneForOneStrategy(
    maxNrOfRetries = 5, withinTimeRange = 2 seconds)(SupervisorStrategy.defaultDecider)

  /**
    * Actors behaviour: starts a monitor per device of the collection, then stops itself
    */
  def receive: Receive = {
    // Only a reply for exactly basePath whose pattern is DeviceCollection matches; any other
    // message is unhandled and the actor keeps waiting.
    case BrowseResponse(path, info: DomainInfo) if basePath == path &&
      DeviceCollection == info.patternType =>
      info.children.foreach(device => {
        val devicePath = basePath / device
        // The actor name is the device path with its slashes removed plus a fixed suffix, so a
        // path printing as /plant/press1 gives plantpress1MaintenanceAndQualificationMonitor.
        actorSystem.actorOf(MaintenanceAndQualificationMonitorActor.props(informationModelRoot, devicePath),
          devicePath.toString().replace("/", "") + "MaintenanceAndQualificationMonitor")
      })
      // Stopping after the first matching reply means devices added to the collection later get no
      // monitor from this actor.
      context stop self
  }
}

object MaintenanceAndQualificationDevicesActor {
  def props(informationModelRoot: ActorRef, basePath: Path)(implicit eventSink: EventSink): Props =
    Props(new MaintenanceAndQualificationDevicesActor(informationModelRoot, basePath))
}
