package com.renvaro.controller.cloud

import java.util.concurrent.{TimeUnit, TimeoutException}

import akka.Done
import akka.actor._
import akka.pattern._
import com.renvaro.controller.cloud.api.{EAIHistoryTrackSegments, MessageType}
import com.renvaro.controller.common.histories.api.request.SamplesQuery
import com.renvaro.controller.common.histories.api.response.SamplesByTimestamp
import com.renvaro.controller.common.informationmodel.constants.cloud.CloudElements
import com.renvaro.controller.common.informationmodel.constants.{BaseElements, FunctionSubElements, NetworkElements}
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.informationmodel.structure._
import com.renvaro.controller.common.informationmodel.variables._
import com.renvaro.controller.utils.akka.AkkaLogging
import com.renvaro.controller.utils.time._
import org.joda.time.{DateTime, Duration}

import scala.collection.immutable.TreeMap
import scala.collection.mutable
import scala.concurrent.Future
import scala.util.control.NonFatal
import scala.util.{Failure, Success}

object EAIHistoryWatcherActor {

  val Name = "EAIHistoryWatcherActor"
  val DefaultMetadataCacheSize = 200
  val DefaultMaxBatchSize: Int = 100

  sealed trait Message

  //region ===== MESSAGES =====
  object Message {

    /**
      * The tick message is used to initiate querying data from the history database
      */
    case object Tick extends Message

  }

  //endregion

  def props(informationModel: ActorRef,
            historyActor: ActorRef,
            receiver: ActorRef,
            cloudRootPath: Path = BaseElements.NetworkElement / NetworkElements.RemoteAccessElement / FunctionSubElements.ExtensionsElement / CloudElements.CloudElement,
            metadataCacheSize: Int = DefaultMetadataCacheSize,
            maxBatchSize: Int = DefaultMaxBatchSize): Props =
    Props(new EAIHistoryWatcherActor(informationModel, historyActor, receiver, cloudRootPath, metadataCacheSize, maxBatchSize))

  /**
   * Applies to every ask here: the three config reads, the history query and the metadata browse.
   * A history query that times out arrives as Status.Failure.
   */
  implicit private[cloud] val AskTimeout = akka.util.Timeout(10, TimeUnit.SECONDS)
  /**
   * Used both as the wait for the receiver's acknowledgement and as the delay before retrying
   * after a failed send.
   */
  private val AckTimeout = akka.util.Timeout(1, TimeUnit.MINUTES)

}

/**
  * The EAIHistoryWatcherActor is responsible for sending all the relevant sensor data to the cloud.
  * It does this by querying the history database and sending the data to the given receiver.
  *
  * The actor is initializing itself using the config found in the information model (history offset, provisioning
  * element and update interval below the cloud root path). Note that changes made to these config elements after the
  * actor has been started will not influence the actor's behaviour. In order to reconfigure the actor, it needs to be
  * stopped and restarted. If the actor fails to read the correct values from the information model it will terminate
  * itself.
  *
  * From this point on the actor has the following behaviour:
  *
  * ===QUERYING & SENDING===
  * On every tick the actor will query the history database for new samples, starting at the current offset and
  * limited to the current batch size.
  * When the actor receives a response, it will group the samples by canonical path into track segments, each
  * carrying the timespan, the value type, the metadata and the samples of its path, and send these segments to the
  * receiver.
  *
  * The metadata is cached and reused on every request. To prevent the cache from growing indefinitely it is limited
  * to a configurable size (see [[com.renvaro.controller.cloud.EAIHistoryWatcherActor.DefaultMetadataCacheSize]]). If
  * this cache exceeds the max size, it is completely cleared.
  *
  * Note that the actor doesn't send data, until it receives a confirmation of the previous send. If the receiver
  * fails to process the data or doesn't answer in time, the actor will reuse the same offset after the acknowledgement
  * timeout and halve the current batch size, down to a minimum of 1. When the data is acknowledged the batch size
  * grows again, but not past the max batch size.
  *
  * ===UPDATING OFFSET===
  *
  * After every acknowledged send the offset in the information model is updated. As a result the offset in the
  * information model always points to the latest samples successfully sent to the cloud, so the actor can continue
  * sending data from the right point on after a restart.
  */
class EAIHistoryWatcherActor(informationModel: ActorRef,
                             historyActor: ActorRef,
                             receiver: ActorRef,
                             cloudRootPath: Path = BaseElements.NetworkElement / NetworkElements.RemoteAccessElement / FunctionSubElements.ExtensionsElement / CloudElements.CloudElement,
                             metaDataCacheSize: Int = EAIHistoryWatcherActor.DefaultMetadataCacheSize,
                             maxBatchSize: Int = EAIHistoryWatcherActor.DefaultMaxBatchSize) extends Actor with AkkaLogging {

  import EAIHistoryWatcherActor._
  import context.dispatcher

  private[this] val cachedMetadata = new mutable.HashMap[CanonicalPath, VariableMetadata[_]]
  private[this] val simpleName = this.getClass.getSimpleName

  private[this] object Paths {
    val HistoryOffset = cloudRootPath / CloudElements.HistoryOffsetElement
    val Provisioning = cloudRootPath / FunctionSubElements.EnabledElement
    val UpdateInterval = cloudRootPath / CloudElements.UpdateIntervalElement
  }

  override def preStart(): Unit = {
    logger.info(s"Starting $simpleName")
    // = Initialize actor
    //   Get necessary config from information model

    val readOffset =
      (informationModel ? AddressedV2(Paths.HistoryOffset, SessionData.defaultSystem, Read)).map {
        // Any other reply fails this future with a MatchError, which makes the combined read fail
        // and stops the actor.
        case ReadResponse(_, ValueOnly(time: DateTime)) => time
      }
    val readMinDate =
      (informationModel ? AddressedV2(Paths.Provisioning, SessionData.defaultSystem, Read)).map {
        case ReadResponse(_, variableValue @ ValueOnly(_)) => variableValue.timestamp
      }
    val readInterval =
      (informationModel ? AddressedV2(Paths.UpdateInterval, SessionData.defaultSystem, Read)).map {
        case ReadResponse(_, ValueOnly(interval: Duration)) => interval
      }
    // The three asks above have already been sent, so they run in parallel. This only combines
    // them, and it fails if any one of them fails.
    val readInitialParamsFuture = for {offset <- readOffset
                                       interval <- readInterval
                                       minDate <- readMinDate} yield (offset, interval, minDate)

    // Continue on the result of the reading

    readInitialParamsFuture.pipeTo(self)
    context.become {
      case (offset: DateTime, interval: Duration, minDate: DateTime) =>
        logger.info(s"$simpleName initialized")

        // The offset never starts earlier than the timestamp of the provisioning value, so samples
        // older than that are never queried.
        val usedOffset =
          minDate match {
            case later if later.isAfter(offset) => later
            case _ => offset
          }
        context.become(runningLogicWithResponseHandling(usedOffset, interval, Math.min(DefaultMaxBatchSize, maxBatchSize)))
        context.system.scheduler.scheduleOnce(interval.asScala, self, Message.Tick)
      case Status.Failure(ex) =>
        logger.error(s"Failed to start '$simpleName': Unable to read config from infomodel", ex)
        context.stop(self) //commit suicide
    }
  }

  override def postRestart(reason: Throwable): Unit = {
    super.postRestart(reason)
    logger.error(s"$simpleName restarted unexpectedly", reason)
  }

  /**
   * Nothing is handled until the config has been read. The first Tick is scheduled only after
   * initialization.
   */
  override def receive: Receive = Map.empty

  private[this] def runningLogicWithResponseHandling(offset: DateTime,
                                                     pollingRate: Duration,
                                                     take: Int = DefaultMaxBatchSize): Receive =
    // Order matters: state-specific cases come first, then offset write replies, and the catch-all
    // that logs unexpected messages must stay last.
    runningLogic(offset, pollingRate, take)
      .orElse(handleWriteResponses)
      .orElse(handleUnexpected("runningLogic"))

  /**
    * The running logic of this actor.See [[com.renvaro.controller.cloud.EAIHistoryWatcherActor]] for a explanation.
    */
  private[this] def runningLogic(offset: DateTime, pollingRate: Duration, take: Int): Receive = {
    case Message.Tick =>
      logger.info(s"Tick $simpleName, querying history")
      queueHistory(offset, take).pipeTo(self)

    case samples: SamplesByTimestamp if samples.values.isEmpty =>
      logSampleResponse(samples)
      context.system.scheduler.scheduleOnce(pollingRate.asScala, self, Message.Tick)

    case samples: SamplesByTimestamp =>
      logSampleResponse(samples)
      // The next offset lies 1 ms after the newest sample, so the sent batch covers [offset,
      // nextOffset). For example, newest 12:00:00.000 gives 12:00:00.001.
      val nextOffset = samples.values.map(_.timestamp).max(DateTimeOrdering).plusMillis(1)
      transformSamples(samples, offset, nextOffset).map(segments => (samples, nextOffset, segments)) recover {
        case NonFatal(exc) =>
          logger.error("Transforming Samples to output model failed", exc)
          throw exc
      } pipeTo self

    case (samples: SamplesByTimestamp, nextOffset: DateTime, transformed: EAIHistoryTrackSegments) =>
      transformed match {
        // When every path was dropped, nothing is sent, but the offset moves past the batch (as it
        // does past the paths dropped from a sent batch), so the next tick queries newer samples.
        case segments if segments.segments.isEmpty =>
          context.become(runningLogicWithResponseHandling(nextOffset, pollingRate, take))
          context.system.scheduler.scheduleOnce(pollingRate.asScala, self, Message.Tick)
        case segments =>
          // Only send data if there's data available
          receiver ! api.Message(segments)(MessageType.HistoryTrackSegments)
          // The timeout arrives as scala.util.Failure, the same type a failing receiver replies
          // with. Both are handled in waitForAcknowledgement.
          val scheduledTimeout = context.system.scheduler.scheduleOnce(AckTimeout.duration, self, Failure(new TimeoutException("Receiver timed out")))
          logger.debug(s"Transitioning to waitForAcknowledgement(${samples.values.size} samples, offset=$offset, nextOffset=$nextOffset, pollingRate=$pollingRate, take=$take, timeout=$scheduledTimeout)")
          context.become(waitForAcknowledgementWithResponseHandling(samples, offset, nextOffset, pollingRate, take, scheduledTimeout))
      }

    // A failed or timed-out history query is piped here. The offset and batch size stay unchanged
    // for the retry.
    case Status.Failure(cause) =>
      logger.warn("Received unhandled exception during history query, retrying after 1 tick", cause)
      context.system.scheduler.scheduleOnce(pollingRate.asScala, self, Message.Tick)
  }

  private[this] def waitForAcknowledgementWithResponseHandling(samples: SamplesByTimestamp,
                                                               fromIncluded: DateTime,
                                                               toExcluded: DateTime,
                                                               pollingRate: Duration,
                                                               take: Int,
                                                               cancellableTimeout: akka.actor.Cancellable): Receive =
    waitForAcknowledgement(samples, fromIncluded, toExcluded, pollingRate, take, cancellableTimeout)
      .orElse(handleWriteResponses)
      .orElse(handleUnexpected("waitForAcknowledgement"))

  private[this] def waitForAcknowledgement(samples: SamplesByTimestamp,
                                           fromIncluded: DateTime,
                                           toExcluded: DateTime,
                                           pollingRate: Duration,
                                           take: Int,
                                           cancellableTimeout: akka.actor.Cancellable): Receive = {
    // This is a receiver failure or the acknowledgement timeout. The batch is resent from
    // fromIncluded after AckTimeout, not after the polling rate.
    case Failure(exception) =>
      cancellableTimeout.cancel()
      logger.error("EAIHistoryWatcherActor receiver failed handling data", exception)
      // Halving with a floor of 1: 100 → 50 → 25 → 12 → 6 → 3 → 1.
      val newTake = Math.max(take / 2, 1)
      logger.debug(s"Transitioning from FAILURE to runningLogic(fromIncluded=$fromIncluded, pollingRate=$pollingRate, take=$newTake)")
      context.become(runningLogicWithResponseHandling(fromIncluded, pollingRate, newTake))
      // no exponential back-off, only fixed at the moment
      context.system.scheduler.scheduleOnce(AckTimeout.duration, self, Message.Tick)

    case Done =>
      // cancel() returns false when the timeout has already fired. Its Failure is then queued, and
      // this late Done is ignored so the state doesn't change twice.
      val timeoutCancelled = cancellableTimeout.cancel()
      logger.debug(s"ack received for last sample")
      if (timeoutCancelled) {
        // The write is not awaited. Its reply is logged by handleWriteResponses in whichever state
        // is active.
        informationModel ! AddressedV2(Paths.HistoryOffset, SessionData.defaultSystem, Write(VariableValue(toExcluded)(valueType = ValueType.DateTimeValueType)))
        logger.debug(s"Transitioning to runningLogic(toExcluded=$toExcluded, pollingRate=$pollingRate)")
        // Growth by 1.5 with ceil, capped at maxBatchSize: 1 → 2 → 3 → 5 → 8, and 80 → 100.
        context.become(runningLogicWithResponseHandling(toExcluded, pollingRate, Math.min((take * 1.5).ceil.toInt, maxBatchSize)))
        //trigger immediately for the next batch if we still have more work to do,
        if (samples.incomplete) self ! Message.Tick else context.system.scheduler.scheduleOnce(pollingRate.asScala, self, Message.Tick)
      }
  }

  private[this] def handleUnexpected(behaviorName: String): Receive = {
    case unexpected => logUnexpectedMessage(behaviorName, unexpected)
  }

  private[this]type ArbitraryHistorySample = (DateTime, VariableValue[_])
  private[this]type ArbitraryHistorySampleList = List[ArbitraryHistorySample]

  private[this] def transformSamples(samples: SamplesByTimestamp,
                                     fromIncluded: DateTime,
                                     untilExcluded: DateTime): Future[EAIHistoryTrackSegments] = {
    if (samples.values.isEmpty) {
      Future.successful(EAIHistoryTrackSegments(List.empty[EAIHistoryTrackSegments.EAIHistoryTrackSegment[_]]))
    } else {
      // Builds one sample list per path. Prepending leaves each list in reverse order of
      // samples.values, and the TreeMap orders paths with canonPathOrdering.
      val foldedSamples = samples.values.foldLeft(TreeMap.empty[CanonicalPath, ArbitraryHistorySampleList]) {
        (sampleListTree, sampleValues) =>
          sampleValues.values.foldLeft(sampleListTree) {
            case (sampleListSubTree, (path, vv)) =>
              val v: ArbitraryHistorySample = (sampleValues.timestamp, vv)
              sampleListSubTree.updated(path, sampleListSubTree.get(path).fold(List(v))(v :: _))
          }
      }
      val transforms = foldedSamples.map {
        case (canonicalPath, sampleList) =>
          // The value type is taken from the head sample only. It must match the cached metadata,
          // or the whole path is dropped.
          val valueType = sampleList.head._2.valueType
          getMetadataOfPath(canonicalPath)
            .map {
              case m if m.valueType == valueType =>
                Some(EAIHistoryTrackSegments.EAIHistoryTrackSegment[Any](
                  canonicalPath,
                  EAIHistoryTrackSegments.Timespan(fromIncluded, untilExcluded),
                  valueType.asInstanceOf[ValueType[Any]],
                  m.asInstanceOf[VariableMetadata[Any]],
                  sampleList.asInstanceOf[List[(DateTime, VariableValue[Any])]])
                )
              case m =>
                logger.error(s"Invalid valueType for this VariableValueEAI[${m.valueType}] != History[$valueType]")
                None
            }
            .recover {
              // Every failure is turned into None, so one bad path drops only its own segment and
              // never fails the batch.
              case pathNotFound: PathNotFoundException =>
                logger.info(s"Fetching Metadata for ${pathNotFound.info.path} failed because the path does not exist anymore." +
                  s"No history data will be sent for this function.")
                None
              case NonFatal(exc) =>
                logger.error(s"Fetching MetaData for ${canonicalPath.toString} failed", exc)
                None
            }
      }
      // Each transform recovers NonFatal errors, so this sequence succeeds for every non-fatal
      // failure.
      Future.sequence(transforms) map {
        e => EAIHistoryTrackSegments(e.toList.flatten)
      }
    }
  }

  private[this] def getMetadataOfPath(path: CanonicalPath): Future[VariableMetadata[_]] = {

    cachedMetadata.synchronized(cachedMetadata.get(path))
      .map(Future.successful)
      .getOrElse {
        (informationModel ? AddressedV2(path, SessionData.defaultSystem, Browse))
          .flatMap {
            case b: BrowseResponse => Future.successful(b)
            case f: PathNotFound => Future.failed(new PathNotFoundException(f))
            // Any reply other than BrowseResponse or PathNotFound fails here and is recovered in
            // transformSamples.
            case m => Future.failed(new ClassCastException(s"Can't cast '$m' to BrowseResponse"))
          }.map(_.itemInfo).map {
          case VariableInfo(metadata: VariableMetadata[_], _) =>
            // The cache is cleared only once it holds more than metaDataCacheSize entries, and the
            // clear happens before inserting. With a limit of 200 it reaches 201 entries, and the
            // next miss clears it and leaves 1.
            cachedMetadata.synchronized {
              if (cachedMetadata.size > metaDataCacheSize) cachedMetadata.clear()
              cachedMetadata.update(path, metadata)
            }
            metadata
          case _: DomainInfo => ???
        }
      }

  }

  private[this] def queueHistory(offset: DateTime, take: Int): Future[SamplesByTimestamp] = {
    val q = SamplesQuery(from = offset, pathsOpt = None, take = Some(take))
    (historyActor ? q).mapTo[SamplesByTimestamp]
  }

  //region ===== MESSAGE LOGGING =====
  /** Logs an unexpected message as an error. */
  private def logUnexpectedMessage(behaviorName: String, unexpected: Any): Unit = {
    val msg = s"Received unexpected/unhandled message in $behaviorName: $unexpected"
    logger.error(msg)
  }

  private[this] def logSampleResponse(samples: SamplesByTimestamp): Unit =
    logger.info(s"Samples received [incomplete: ${samples.incomplete}, size: ${samples.values.size}]")

  //endregion

  //region ===== INFORMATION MODEL =====
  private[this] val handleWriteResponses: Receive = {
    // Paths.HistoryOffset is a stable identifier, so this matches by equality against the offset
    // path.
    case WriteResponse(Paths.HistoryOffset, _, _, ValidationReport.Accepted) =>
    // Quiet acceptance
    case WriteResponse(Paths.HistoryOffset, _, _, result) =>
      logger.warn(s"Failed to write history offset @ ${Paths.HistoryOffset}, the validation report returned '$result'")
    case pathNotFound: PathNotFound =>
      logger.error(pathNotFound.toString)
  }

  //endregion

  implicit private[this] val canonPathOrdering: Ordering[CanonicalPath] = Ordering.fromLessThan((l, r) => {
    CanonicalPath.CanonicalPathOrdering.tryCompare(l, r)
      .map(_.==(-1))
      .getOrElse(l.toString < r.toString)
  })

}
