/*
 * Sets up the actor that owns the components tree in the information model. initializeHal asks the
 * model root to create the components element under the device base path, and HalActor then serves
 * requests at that path. While it is constructed, HalActor starts child forwarding actors for
 * pumps, DO sensors, pH sensors and MFCs, and keys each one by its path suffix. In preStart it
 * starts one actor per path mapping and switches to halReceive. That behaviour answers
 * information-model requests with a state it threads through each call and logs everything else.
 */
package com.valsavel.bpc.hal

import akka.actor.{ActorRef, ActorSystem, Props}
import akka.util.Timeout
import com.renvaro.controller.common.informationmodel.config.InformationmodelConfigComponent
import com.renvaro.controller.common.informationmodel.constants.DeviceElements.ComponentsElement
import com.renvaro.controller.common.informationmodel.events.EventSink
import com.renvaro.controller.common.informationmodel.imaccess.IMAccessActor.Forwarder
import com.renvaro.controller.common.informationmodel.imaccess.IMAccessActor.Parameters
import com.renvaro.controller.common.informationmodel.imaccess.Adaption
import com.renvaro.controller.common.informationmodel.imaccess.IMAccessActor
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess
import com.renvaro.controller.common.informationmodel.messages.Create
import com.renvaro.controller.common.informationmodel.messages.SessionData.defaultSystem
import com.renvaro.controller.common.informationmodel.messages.AddressedV2
import com.renvaro.controller.common.informationmodel.realm.DeviceRealm
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.ui.localization.ItemLocalizationComponent
import com.renvaro.controller.utils.akka.AkkaLogging
import com.renvaro.controller.utils.logging.Logger
import com.valsavel.bpc.hal.access.ComponentsTreeAccess
import com.valsavel.bpc.hal.components.{ComponentsTree, MFCForwardingActor}
import com.valsavel.bpc.informationmodel.IMAccessWithStateMachineActor
import com.valsavel.bpc.informationmodel.api.mappings.PathMapping
import com.valsavel.bpc.realm.BpcDeviceRealm

import scala.concurrent.Future
import scala.util.{Failure, Success}

object HalActor {

  type HalAdaption = Adaption[ComponentsTree, _, _]

  def props(informationModelRoot: ActorRef, mappings: Seq[PathMapping[_, _]], eventSink: EventSink)(implicit informationmodelConfig: InformationmodelConfigComponent#InformationmodelConfig, localization: ItemLocalizationComponent#ItemLocalization, logger: Logger): Props = {
    // Always uses BpcDeviceRealm, the initial components tree, the domain access and no adaptions.
    // Only the root, the mappings and the sink vary per call.
    Props(new HalActor(informationModelRoot, BpcDeviceRealm, ComponentsTree.initial, ComponentsTreeAccess.domain, Seq.empty, mappings, eventSink))
  }

  def initializeHal(informationModelRoot: ActorRef, actorSystem: ActorSystem, logger: Logger, mappings: Seq[PathMapping[_, _]], eventSink: EventSink)(implicit
                                                                                                                                                         informationmodelConfig: InformationmodelConfigComponent#InformationmodelConfig,
                                                                                                                                                         localization: ItemLocalizationComponent#ItemLocalization): Future[_] = {
    import scala.concurrent.duration._
    // If the root gives no reply within 30 seconds, the ask fails with a timeout, which is logged
    // as an error below.
    implicit val timeout: Timeout = Timeout(30.seconds)
    import actorSystem.dispatcher
    import akka.pattern.ask
    val fut = informationModelRoot ? AddressedV2(BpcDeviceRealm.basePath, defaultSystem,
      Create(ComponentsElement, new ComponentsTreeDefinition(informationModelRoot,actorSystem,mappings,eventSink)(informationmodelConfig, localization,logger)))

    // The callback only logs the outcome. The caller gets back the same future, so it still sees
    // the response or the failure.
    fut onComplete {
      case Success(response) => logger.debug(s"Created the components tree: ${response}")
      case Failure(reason) => logger.error(s"Unable to create the components tree: ${reason}", reason)
    }
    fut
  }
}

final class HalActor(informationModelRoot: ActorRef, deviceRealm: DeviceRealm, initialSubState: ComponentsTree, imAccess: IMaccess[ComponentsTree],
               adaptions: Seq[Adaption[ComponentsTree, _, _]], mappings: Seq[PathMapping[_,_]], eventSink: EventSink)(implicit informationmodelConfig: InformationmodelConfigComponent#InformationmodelConfig, localization: ItemLocalizationComponent#ItemLocalization)
  extends IMAccessActor[ComponentsTree](Parameters(deviceRealm.resolvePath(ComponentsElement), imAccess, adaptions, Seq.empty, eventSink)) with AkkaLogging {

  // Extracts the part of a path below this actor's own path
  private[this] val OwnPathWithSuffix: Path.SuffixExtractor = imAccessActorParameters.ownPath

  /**
   * Only base paths below this actor's own path match, and the forwarder is keyed by the remaining
   * suffix. Any other path raises a MatchError while the actor is being constructed.
   */
  private[this] def createForwardActor[DataType](basePath: Path, params: IMAccessWithStateMachineActor.Parameters[DataType], actorName: String): Forwarder = {
    basePath match {
      case OwnPathWithSuffix(suffix) =>
        IMAccessActor.Forwarder(suffix, context.actorOf(params.props, actorName))
    }
  }

  private[this] def createPumpForwarder(): Seq[Forwarder] = {
    HalForwardingActors.pumps(informationModelRoot, loggerFactory, eventSink)
      .map { case (path, params) =>
        // Child names must be unique, so two pumps with the same position and location name would
        // make actorOf throw.
        createForwardActor(path.basePath, params, s"Pump${path.position}${path.locationName}_IMAccessActor")
      }.toSeq
  }

  private[this] def createDOSensorForwarder(): Seq[Forwarder] = {
    HalForwardingActors.doSensors(informationModelRoot, loggerFactory, eventSink)
      .map{ case (path, params) =>
        // The position name is built with an empty argument, so the name holds only the sensor
        // position.
        createForwardActor(path.basePath, params, s"DOSensor${path.position.name("")}_IMAccessActor")
      }.toSeq
  }

  private[this] def createPHSensorForwarder(): Seq[Forwarder] = {
    HalForwardingActors.phSensors(informationModelRoot, loggerFactory, eventSink)
      .map { case (path, params) =>
        createForwardActor(path.basePath, params, s"PHSensor${path.position.name("")}_IMAccessActor")
      }.toSeq
  }

  private[this] def createMFCForwarder(): Seq[Forwarder] =
  {
    // The index is part of the actor name, so MFCs whose paths end in the same element still get
    // distinct names. For example, two MFCs ending in X become MFCActor_X_0_IMAccessActor and
    // MFCActor_X_1_IMAccessActor.
    HalForwardingActors.mfc(informationModelRoot, loggerFactory, eventSink).zipWithIndex.map {
      // Parameters of any other type do not match this pattern, and neither do paths outside the
      // own path. Both raise a MatchError.
      case ((mfc, params: MFCForwardingActor.Parameters), index) => mfc.basePath match {
        case OwnPathWithSuffix(suffix) =>
          IMAccessActor.Forwarder(suffix, context.actorOf(params.props, s"MFCActor_${mfc.basePath.last.toString}_${index}_IMAccessActor"))
      }
    }.toSeq
  }

  /**
   * As a val, this starts every forwarding child during construction, before preStart runs. The
   * children are started in the order pumps, DO sensors, pH sensors, MFCs.
   */
  override protected[this] val forwarders: Seq[IMAccessActor.Forwarder] = createPumpForwarder() ++ createDOSensorForwarder() ++ createPHSensorForwarder() ++ createMFCForwarder()

  override def preStart(): Unit = {
    mappings.zipWithIndex.foreach {
      case (mapping, idx) =>
        // Mapping actors are named Mapping0, Mapping1 and so on by their position in mappings.
        // They are started as children but not kept as forwarders.
        context.actorOf(mapping.pathMappingActorProps(informationModelRoot),s"Mapping${idx}")
    }
    // The empty receive is replaced before any message is processed. The state is seeded with the
    // initial components tree.
    context.become(halReceive(IMAccessActor.State.initial(initialSubState)))
  }

  // Replaced by halReceive in preStart
  def receive: Receive = Map.empty

  /**
   * imAnswering is handed halReceive so it can install the next behaviour with the updated state.
   * The catch-all means unmatched messages are only logged and never reach unhandled.
   */
  def halReceive(currentState: IMAccessActor.State[ComponentsTree]): Receive = imAnswering(currentState, halReceive).orElse {
    case msg => logger.warn(s"Unexpected message: ${msg}")
  }
}
