/*
 * Routes history commands and queries to the history service that samples the requested paths. The
 * per-path registry of services is held only in the parameters of the actor's current behaviour.
 * On start the actor creates a system history service, whose sampling callback registers its paths
 * by sending the actor a RegisterSubHistoryService message; other services register and unregister
 * the same way, and a watched service that terminates is removed. Each incoming command or query
 * is turned by the pure handleCommandOrQuery into a list of SideEffect values. The actor then
 * executes them: it logs, replies, forwards with the original sender, or spawns a child processor
 * when one query must gather answers from several services.
 */
package com.valsavel.bpc.history

import akka.actor.{Actor, ActorRef, Props, Terminated}
import com.renvaro.controller.common.histories.api.request._
import com.renvaro.controller.common.histories.api.response.{DefaultHistoricalData, SampleCount, SamplesByTimestamp}
import com.renvaro.controller.common.histories.service.StartSampling
import com.renvaro.controller.common.informationmodel.constants.{BaseElements, DeviceBranch, DeviceElements, UnitElements}
import com.renvaro.controller.common.informationmodel.structure.{PathElement, _}
import com.renvaro.controller.common.persistence.history.StandaloneHistoryServiceComponent
import com.renvaro.controller.utils.akka.AkkaLogging
import com.renvaro.controller.utils.codequality
import com.renvaro.controller.utils.progress.Progress
import com.renvaro.controller.utils.types.{ADT, ProperSerializable}
import com.valsavel.bpc.constants.BpcValues
import com.valsavel.bpc.history.GlobalHistoryService.Message.{RegisterSubHistoryService, UnregisterSubHistoryService}
import com.valsavel.bpc.realm.{BpcGenericElements, BpcLeftUnitRealm, BpcRightUnitRealm}

import scala.collection

/**
 * Consider the two history services A and B with registered paths A1, A2 and B1, B2, respectively.
 * A HistoryQuery considering only paths of A can be answered by A alone. Same for B.
 * However, for a query that requires values from A1 and B2 there is no service alone that can answer the request.
 * The GlobalHistoryService has registered all paths of all services. So for each request it can decide whether
 * a request can be answered by one service, by the system history service as a fallback or if the request is illegal,
 * since it addresses several services, but not all paths of these services.
 */
final class GlobalHistoryService(informationModelRoot: ActorRef) extends Actor with AkkaLogging {

  import GlobalHistoryService._

  override def preStart(): Unit = {
    // Built once per actor start from a fixed list of device and unit paths, each canonicalized
    // before being passed in. Its actor is the target for requests that name no paths and cannot
    // be split across services.
    val systemHistoryService = new BpcICHistoryService(
      context.system,
      informationModelRoot,
      loggerFactory,
      BpcValues.valueTypeRegistry,
      BpcValues.symbolListRegistry,
      "BPC-System-History",
      Set.empty,
      Set(
        DeviceBranch.defaultPrimaryUtcOffsetPath,
        PathElement.elementToPath(BaseElements.DevicesElement) /
          BaseElements.numberedElement(1) / DeviceElements.ComponentsElement, //TODO: Better solution without hard coded '1'?
        BpcLeftUnitRealm.rootPath / UnitElements.FunctionsElement,
        BpcRightUnitRealm.rootPath / UnitElements.FunctionsElement,
        BpcGenericElements.UnitRealmExtender(BpcLeftUnitRealm).processRuntime.path,
        BpcGenericElements.UnitRealmExtender(BpcRightUnitRealm).processRuntime.path
      ).map(_.canonicalized)
    ) {
      // The callback does not touch the registry directly. Registration goes through the actor's
      // own mailbox, so the registry only changes inside message handling, and historyServiceActor
      // is registered like any other sub-service.
      override def onStartSampling(sampledPaths: Set[CanonicalPath]): Unit = {
        // will be registered in the following through the message RegisterSubHistoryService
        self ! Message.RegisterSubHistoryService(historyServiceActor, sampledPaths)
      }
    }

    // The registry starts empty, and every later change installs a new behaviour via become
    // carrying the updated map.
    context.become(operating(systemHistoryService, Map.empty))
  }

  /**
   * Map.empty is an empty partial function, so this behaviour matches no message. preStart
   * replaces it before any message is processed.
   */
  override def receive: Receive = {
    Map.empty
  }

  /**
   * A path with no service is absent rather than mapped to an empty set. The unregister and
   * termination handlers keep it that way by dropping entries that become empty.
   */
  private[this] def operating(systemHistoryService: StandaloneHistoryServiceComponent, registeredSubHistoryServicesForPath: collection.Map[CanonicalPath, Set[ActorRef]]): Receive = {
    // Stop is only logged; the actor keeps running and the registry is unchanged.
    case Stop =>
      logger.warn("Invalid request: stopping global history service. Global history service must always run.")
    case query: CommandOrQuery =>
      val effects = handleCommandOrQuery(sender(), systemHistoryService.historyServiceActor, registeredSubHistoryServicesForPath, query)
      // SendTo effects are not executed one by one. Together they describe a single fan-out, which
      // is handled after the loop, so they are collected first.
      val needsProcessor = effects.collect { case x: SideEffect.SendTo[ActorRef] => x }.toSet
      effects.foreach {
        case SideEffect.Log.Debug(msg) => logger.debug(msg)
        case SideEffect.Log.Info(msg) => logger.info(msg)
        case SideEffect.Log.Warn(msg) => logger.warn(msg)
        case SideEffect.Log.Error(msg) => logger.error(msg)
        // sender() is still the requester here, because the whole effect list is executed while
        // handling the same message.
        case SideEffect.Reply(msg) => sender() ! msg
        case SideEffect.ForwardTo(receiver, msg) => receiver match {
          // forward keeps the requester as sender, so the target service answers the requester
          // directly.
          case ref: ActorRef => ref.forward(msg)(context)
          case other => codequality.assertImpossible(s"Cannot interpret non actor ref $other for forwarding message $msg. Programmer bug.")
        }
        case SideEffect.SendTo(_, _, _) => // do nothing, has to be handled after the effects have been executed
      }
      if (needsProcessor.nonEmpty) {
        // handleCommandOrQuery emits all SendTo effects of one call for one query and one origin.
        // Each projected set therefore has one element, and grouping yields a single (query,
        // origin) pair with all receiving services.
        assert(needsProcessor.map(_.query).size == 1, "The processed Query MUST be the same for all SendTo side effects.")
        assert(needsProcessor.map(_.origin).size == 1, "The original sender of the processed query MUST be the same for all SendTo side effects.")
        val servicesByQueryAndOrigin = needsProcessor.groupBy(s => (s.query, s.origin))
        assert(servicesByQueryAndOrigin.size == 1, s"In each receive traversal only ONE query from ONE sender can be processed. But got $servicesByQueryAndOrigin")
        val ((query, origin), sendTos) = servicesByQueryAndOrigin.head
        query match {
          case historyQuery: HistoryQuery =>
            // A new child actor is created for each fan-out and receives the query, the origin and
            // the set of receiving services.
            context.actorOf(GlobalHistoryQueryProcessor.props(AbstractGlobalQueryProcessor.HistoryQueryToServices(historyQuery, origin, sendTos.map(_.receiver))))
          case samplesQuery: SamplesQuery =>
            logger.debug(s"Forwarding SamplesQuery to QueryProcessor and services: $sendTos")
            context.actorOf(GlobalSamplesQueryProcessor.props(AbstractGlobalQueryProcessor.SamplesQueryToServices(samplesQuery, origin, sendTos.map(_.receiver))))
          case samples: CountSamples =>
            // Counts from several services cannot be combined: summing double-counts shared
            // timestamps, and taking the maximum undercounts distinct ones.
            codequality.assertImpossible("Counting samples over several history services is NOT POSSIBLE. Because neither can we guarantee that all timestamps are different => '+', nor that all timestamps are the same => math.max(...).")
        }
      }
      context.become(operating(systemHistoryService, registeredSubHistoryServicesForPath))
    case StartSampling =>
      logger.info("Start sampling of system history service.")
      // Only the system history service is told to start sampling; registered sub-services receive
      // nothing here.
      systemHistoryService.historyServiceActor ! StartSampling
    case UnregisterSubHistoryService(subHistoryServiceToUnregister) =>
      // Removes the service from every path and drops paths left without services. Example:
      // {p1->{a,b}, p2->{a}} minus a gives {p1->{b}}.
      val newMap = registeredSubHistoryServicesForPath.collect {
        case (key, value) if (value - subHistoryServiceToUnregister).nonEmpty => (key, value - subHistoryServiceToUnregister)
      }
      context.become(operating(systemHistoryService, newMap))
      logger.info(s"$subHistoryServiceToUnregister has been unregistered")
      // Unlike the Terminated case, an explicit unregistration is confirmed to the requester.
      sender() ! Message.UnregisteredSubHistoryService(subHistoryServiceToUnregister)
    case RegisterSubHistoryService(subHistoryService, sampledPaths) =>
      logger.info(s"Registering sub history service $subHistoryService with paths ${sampledPaths.sortByString.mkString(", ")}")
      // The check spans all paths, so a service already registered for any path is refused
      // entirely, even if it now offers new paths.
      if (registeredSubHistoryServicesForPath.values.exists(_.contains(subHistoryService)))
        logger.warn(s"Registering the same subHistoryService several times makes no sense. Second attempts are ignored. Tried twice: $subHistoryService")
      else {
        // ++ overwrites only the sampled paths, each with its old set plus the new service.
        // Example: {A1->{a}} registering b for {A1, B1} gives {A1->{a,b}, B1->{b}}.
        val mergedServicesForPaths = registeredSubHistoryServicesForPath ++ sampledPaths.map { path =>
          path -> (registeredSubHistoryServicesForPath.getOrEmpty(path) + subHistoryService)
        }
        // Watching makes Akka deliver Terminated when the service stops, which removes it from the
        // registry.
        context.watch(subHistoryService)
        context.become(operating(systemHistoryService, mergedServicesForPaths))
      }
    // Applies the same removal as UnregisterSubHistoryService but sends no confirmation, since
    // there is no requester.
    case Terminated(deadSubHistoryServiceActor) =>
      logger.info(s"Deregistering sub history service $deadSubHistoryServiceActor")
      // similar to removing a service on UnregisterSubHistoryService
      val newRegisteredSubHistoryServicesForPath = registeredSubHistoryServicesForPath.collect {
        case (path: CanonicalPath, services: Set[ActorRef]) if (services - deadSubHistoryServiceActor).nonEmpty => (path, services - deadSubHistoryServiceActor)
      }
      context.become(operating(systemHistoryService, newRegisteredSubHistoryServicesForPath))
  }
}

object GlobalHistoryService {

  def props(informationModelRoot: ActorRef): Props = Props(new GlobalHistoryService(informationModelRoot))

  sealed trait Message extends ADT
  object Message {
    case class RegisterSubHistoryService(subHistoryService: ActorRef, sampledPaths: Set[CanonicalPath]) extends Message
    case class UnregisterSubHistoryService(subHistoryService: ActorRef) extends Message
    case class UnregisteredSubHistoryService(subHistoryService: ActorRef) extends Message
  }

  private[history] case class PendingRequest(origin: ActorRef, request: CommandOrQuery, services: Set[ActorRef])

  /**
   * Helper data type for making the logic of @see [[handleCommandOrQuery()]] transparent and verifiable
   * without the boilerplate of Actors.
   */
  private[history] sealed trait SideEffect extends ADT
  private[history] object SideEffect {
    sealed trait Log extends SideEffect
    object Log {
      case class Debug(s: String) extends Log
      case class Info(s: String) extends Log
      case class Warn(s: String) extends Log
      case class Error(s: String) extends Log
    }
    /**
     * The receiver type is the parameter A rather than ActorRef, so the routing logic can run on
     * plain values. The actor rejects non-ActorRef receivers when it executes the effect.
     */
    case class ForwardTo[A](receiver: A, msg: CommandOrQuery) extends SideEffect
    /**
     * origin is carried along so that the spawned processor knows whom to answer, since the
     * request reached the global actor rather than the services.
     */
    case class SendTo[A](origin: ActorRef, receiver: A, query: Query) extends SideEffect
    /**
     * Sent to the sender of the message currently being handled.
     */
    case class Reply(msg: Product with Serializable) extends SideEffect
  }

  /**
   * None means the request has no path restriction. CancelExport is routed by the paths of the
   * export it cancels, and a CreateExporter filter may carry no path filter.
   */
  private[history] def extractPaths(request: CommandOrQuery): Option[Query.Paths] = {
    request match {
      case q: Query => q match {
        case query: HistoryQuery => Some(query.paths)
        case query: SamplesQuery => query.pathsOpt
        case query: CountSamples => query.queryOpt match {
          case None => None
          case Some(hq: HistoryQuery) => Some(hq.paths)
        }
      }
      case c: Command => c match {
        case command: ExportHistories => Some(command.filter.paths)
        case command: CancelExport => Some(command.toBeCanceled.filter.paths)
        case command: CreateExporter => command.filter.pathsFilter
      }
    }
  }

  /**
   * Answers requests without contacting any service. A CountSamples gets a count of zero together
   * with its optional inner query.
   */
  private def emptyResponse(query: Query): ProperSerializable = {
    query match {
      case query: HistoryQuery => DefaultHistoricalData(Map.empty)
      case query: SamplesQuery => SamplesByTimestamp(Vector.empty, incomplete = false)
      case query: CountSamples => SampleCount(0, query.queryOpt)
    }
  }

  /**
   * Lists each path, in string order, with its sorted candidate services, joined by semicolons,
   * for the warning text.
   */
  private def serviceForPathsString[A](registeredSubHistoryServicesForPath: collection.Map[CanonicalPath, Set[A]], paths: Set[CanonicalPath]): String = {
    paths.sortByString.map(p => p + " -> " + registeredSubHistoryServicesForPath.getOrEmpty(p).sortByString).mkString("; ")
  }

  /**
   * Purely functional extracted handling of incoming [[CommandOrQuery]] messages, so that it is easily verifiable.
   * The returned side effects are executed by the actor.
   */
  private[history] def handleCommandOrQuery[A: Ordering](origin: ActorRef, systemHistoryService: A, registeredSubHistoryServicesForPath: collection.Map[CanonicalPath, Set[A]], commandOrQuery: CommandOrQuery): Seq[SideEffect] = {
    // None here means the request addresses all paths.
    val maybePaths = extractPaths(commandOrQuery)
    import SideEffect._

    // Commands that are dropped still get a Failed progress reply, except CancelExport, so export
    // requesters are not left waiting.
    def ignoreCommand(command: Command, warnText: String): Seq[SideEffect] = {
      val ignoreWarn = Log.Warn(warnText)
      def reply: Reply = Reply(Progress.Detail.Failed(command, 0L, Progress.Reason.Unknown))
      command match {
        case _: CancelExport => Seq(ignoreWarn)
        case _: ExportHistories => Seq(ignoreWarn, reply)
        case _: CreateExporter => Seq(ignoreWarn, reply)
      }
    }

    maybePaths match {
      case None =>
        commandOrQuery match {
          // Commands and counts naming no paths go only to the system service, because their
          // results cannot be gathered from several services.
          case _: Command | _: CountSamples => Seq(
            Log.Debug(s"Request $commandOrQuery addresses all paths, so assuming system history service as a fallback."),
            ForwardTo(systemHistoryService, commandOrQuery)
          )
          case query: Query =>
            // This guard is needed because reduce on an empty collection throws.
            if (registeredSubHistoryServicesForPath.values.nonEmpty) {
              // The union removes duplicates. Example: {p1->{a,b}, p2->{b,c}} gives {a,b,c}, so
              // three SendTo effects share this query and origin.
              val allServices = registeredSubHistoryServicesForPath.values.reduce(_ union _)
              Log.Debug(s"Request $query addresses all paths, so gather samples from all registered services.") +:
                allServices.toIndexedSeq.map(service => SendTo(origin, service, query))
            }
            else Seq(
              Log.Debug(s"Request $query addresses all paths, but found no registered services." + "Assuming system history service as a fallback."),
              ForwardTo(systemHistoryService, commandOrQuery)
            )
        }
      // An empty path set differs from None: it asks for nothing, so no service is contacted.
      case Some(paths) if paths.isEmpty =>
        commandOrQuery match {
          case query: Query => Seq(
            Log.Info(s"Responding with empty response since no paths were queried. Request=$commandOrQuery"),
            Reply(emptyResponse(query))
          )
          case command: Command => ignoreCommand(command, s"Got command $command addressing no paths, ignoring!")
        }
      case Some(paths) =>
        // This holds because the preceding case already takes empty path sets.
        assert(paths.nonEmpty, "Paths for determining the respective history service must not be empty. Programmer bug!")
        // Because the result is a Set, paths with equal service sets collapse into one entry; only
        // the distinct sets matter to the checks below.
        val servicesForPaths: Set[Set[A]] = paths.map(registeredSubHistoryServicesForPath.getOrEmpty)
        val noneCanBeServed = servicesForPaths.forall(_.isEmpty)
        // If no queried path has any service, queries get an empty answer and commands are
        // refused. If only some paths lack a service, the request is dropped with just a warning
        // and no reply.
        if (noneCanBeServed) {
          commandOrQuery match {
            case query: Query => Seq(
              Log.Debug(s"Responding with empty response since there is no registered history service for any of the paths. Request=$commandOrQuery"),
              Reply(emptyResponse(query))
            )
            case command: Command => ignoreCommand(command, s"Got command $command where no responsible history service was found for, ignoring!")
          }
        }
        else if (servicesForPaths.contains(Set.empty)) Seq(Log.Warn(s"Ignoring $commandOrQuery since not all paths can be answered"))
        else {
          // Reached only when every path has at least one service, so reduce is safe. The
          // intersection is the set of services that sample every queried path. Example:
          // A1->{a,b}, A2->{a} gives {a}, and the request is forwarded to a. A1->{a}, B2->{b}
          // gives the empty set, so the request is warned about and dropped.
          val servicesForAll: Set[A] = servicesForPaths.reduce(_ intersect _)
          if (servicesForAll.size == 1) {
            val service = servicesForAll.head
            Seq(
              Log.Debug(s"Forward $commandOrQuery to responsible history service $service."),
              ForwardTo(service, commandOrQuery)
            )
          }
          else if (servicesForAll.isEmpty) Seq(Log.Warn(s"Ignoring $commandOrQuery since there is no single registered service that could serve the request. Candidates for queried paths=" +
            s" ${serviceForPathsString(registeredSubHistoryServicesForPath, paths)}"))
          else { // more than one service that could serve the request
            // Example: A1->{a,b}, B1->{a,b} intersect to {a,b}. The choice is ambiguous, so
            // nothing is forwarded and the requester gets no reply.
            Seq(Log.Warn(s"Ignoring $commandOrQuery since there is more than one registered history service that could serve the request. " +
              s"Paths = ${paths.sortByString}. Candidates for all paths = ${servicesForAll.sortByString}"))
          }
        }
    }
  }

  /**
   * A missing key reads as an empty set, matching the registry rule that service-less paths are
   * absent.
   */
  private final implicit class RichMapToSet[A, B](private val map: collection.Map[A, Set[B]]) extends AnyVal {
    def getOrEmpty(key: A): Set[B] = map.getOrElse(key, Set.empty)
  }
  private final implicit class RichTraversable[A](private val traversable: Traversable[A]) extends AnyVal {
    /**
     * Sorting by toString gives a stable order for log and warning text, whatever the element
     * type.
     */
    def sortByString: Seq[A] = traversable.toSeq.sortBy(_.toString)
  }
}
