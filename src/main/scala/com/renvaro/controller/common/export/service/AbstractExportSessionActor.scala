/*
 * Runs one export session as an actor. On start it browses the devices node of the information
 * model and asks each device for its metadata. It then starts one file writer per export item and
 * forwards their progress to the attached client. The retrievingMetaData, exporting and cancelling
 * receive states are switched with context.become, and each keeps its state (client, collected
 * metadata, pending paths, aggregated progress) in its parameters. Unhandled messages are stashed
 * until export starts, and the actor stops itself once progress has a known result or every writer
 * has confirmed cancellation.
 */
package com.renvaro.controller.common.export.service

import java.io.File

import akka.actor.{Actor, ActorRef, Stash, Status}
import akka.pattern.{ask, pipe}
import akka.util.Timeout
import com.renvaro.controller.common.export.api.messages.request.{AttachToSession, CancelExport}
import com.renvaro.controller.common.export.api.messages.response.ExportProgress
import com.renvaro.controller.common.export.api.SessionId
import com.renvaro.controller.common.informationmodel.constants.{BaseElements, GeneralElements}
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.informationmodel.patterns.{DeviceCollection, DevicePattern}
import com.renvaro.controller.common.informationmodel.structure._
import com.renvaro.controller.common.informationmodel.variables.{ValueOnly, ValueType}
import com.renvaro.controller.common.informationmodel.config.InformationmodelConfigComponent
import com.renvaro.controller.common.export.api.ExportItem
import com.renvaro.controller.utils.logging.{Logger, Logging}
import com.renvaro.controller.utils.akka.NameWithSequenceNumberSupport
import com.renvaro.controller.utils.progress.Progress
import com.renvaro.controller.utils.progress.Progress.{Aggregated, Detail}

import scala.collection.immutable
import scala.concurrent.{ExecutionContext, Future}

/**
 * Subclasses provide the target directory, the export items and a writer factory; this class
 * sequences the writers and relays their progress.
 */
abstract class AbstractExportSessionActor(initialClient: SessionClient, informationModelRoot: ActorRef, informationModelConfig: InformationmodelConfigComponent#InformationmodelConfig)(implicit val logger: Logger) extends Actor with Stash with Logging {

  private[this] val DevicesPath: Path = BaseElements.DevicesElement

  def exportTargetPath: File
  def items: immutable.Seq[ExportItem]
  protected[this] def exportFileWriterForItem(item: ExportItem): ExportFileWriter

  /**
   * Metadata sorts by the string of the last device path element, so a device ending in "a" comes
   * before one ending in "b"; every list is sorted before it reaches the writers.
   */
  protected[this] implicit val metadataOrdering: Ordering[ExportMetaData] = Ordering.by(_.devicePath.last.toString)

  /**
   * Holds one writer per item, in the order of items, created once at construction and shared by
   * the exporting and cancelling states.
   */
  private[this] val writers = items.map(exportFileWriterForItem)

  /**
   * Derived from self; the handlers match this id with backticks, so CancelExport or
   * AttachToSession for another session is not handled here.
   */
  protected[this] val sessionId = SessionId(self)

  /**
   * Retrieval begins in preStart, so the empty receive below is replaced before any message is
   * processed.
   */
  override def preStart() = {
    logger.debug(s"Starting session for client ${initialClient.value}")
    retrieveMetaData(initialClient)
  }

  def receive: Receive = Map.empty

  /**
   * Marks every item as Indeterminate; this is sent to clients attaching during retrieval and is
   * the starting progress of the export.
   */
  private[this] def indeterminateProgress: Aggregated.Default[ExportItem] = Aggregated.Default.withDetails(items.map(identifier => Detail.Indeterminate(identifier)))

  private[this] def startExport(client: SessionClient, metaData: Seq[ExportMetaData], initialProgress: Aggregated.Default[ExportItem]): Unit = {
    def exporting(owner: SessionClient, aggregated: Aggregated.Default[ExportItem]): Receive = {
      case CancelExport(`sessionId`) =>
        cancelExport(owner, aggregated)

      // Attaching replaces the owner; from then on only the new sender receives progress updates.
      case AttachToSession(`sessionId`) =>
        sender() ! ExportProgress(sessionId, aggregated)
        context.become(exporting(SessionClient(sender()), aggregated))

      // Each writer detail updates the aggregate; while the result stays Unknown the actor keeps
      // exporting, otherwise it stops itself after sending the last update.
      case ExportItem.TypedProgressDetailExtractor(detail) =>
        val newAggregated = aggregated.update(detail)
        owner.value ! ExportProgress(sessionId, newAggregated)
        if(newAggregated.result != Progress.Result.Unknown) {
          logger.debug("Stopping self!")
          context.stop(self)
        } else {
          context.become(exporting(owner, newAggregated))
        }
    }

    logger.info(s"Starting export file writers to $exportTargetPath")
    // Writers must start before the become, because their progress messages are only handled by
    // the exporting state.
    writers.foreach(_.start(metaData, exportTargetPath)(context.dispatcher))
    context.become(exporting(client, initialProgress))
  }

  private[this] def cancelExport(client: SessionClient, aggregated: Aggregated.Default[ExportItem]): Unit = {
    // Tracks writers by export item; each canceled detail removes one, and when none remain the
    // client gets the cancelled aggregate and the actor stops.
    def cancelling(client: SessionClient, pendingWriters: Map[ExportItem, ExportFileWriter], aggregated: Aggregated.Default[ExportItem]): Receive = {
      case ExportItem.TypedProgressCanceledExtractor(detail) =>
        val pending = pendingWriters - detail.identifier
        val newAggregated = aggregated.update(detail)
        if(pending.isEmpty) {
          client.value ! ExportProgress(sessionId, newAggregated.cancelled)
          logger.debug("Stopping self!")
          context.stop(self)
        } else {
          logger.debug(s"Cancelled ${detail.identifier}")
          client.value ! ExportProgress(sessionId, newAggregated)
          context.become(cancelling(client, pending, newAggregated))
        }
    }

    logger.debug("Cancel all writers")
    writers.foreach(_.cancel())
    // breakOut builds the item-to-writer Map directly from the writer sequence.
    context.become(cancelling(client, writers.map(writer => writer.exportItem -> writer)(collection.breakOut), aggregated))
  }

  private[this] def retrieveMetaData(currentClient: SessionClient): Unit = {
    // A fresh retrieval waits on a single pending path, the devices node, and has no metadata yet.
    def retrievingMetaData(client: SessionClient, acc: Map[PathElement, ExportMetaData] = Map.empty, pendingRequests: Set[Path] = Set(DevicesPath)): Receive = {
      case AttachToSession(`sessionId`) =>
        logger.debug(s"Attach to session $sessionId")
        sender() ! ExportProgress(sessionId, indeterminateProgress)
        context.become(retrievingMetaData(SessionClient(sender()), acc, pendingRequests))

      // Every child except the domain version becomes a device path to browse; with no devices the
      // export starts at once with empty metadata.
      case BrowseResponse(DevicesPath, DomainInfo(_, children, DeviceCollection)) =>
        val devicePaths: Set[Path] = children.
          collect{
          case childRef if childRef != BaseElements.DomainVersionElement => DevicesPath / childRef
        }(collection.breakOut)
        devicePaths foreach { devicePath =>
          informationModelRoot ! AddressedV2(devicePath, SessionData.defaultSystem, Browse)
        }
        if(devicePaths.isEmpty) {
          unstashAll()
          startExport(client, acc.values.toSeq.sorted, indeterminateProgress)
        } else {
          context.become(retrievingMetaData(client, acc, devicePaths))
        }

      // A device-pattern reply for a path under devices starts a metadata future whose result or
      // failure is piped back to this actor.
      case BrowseResponse(devicePath @ DevicesPath *:: _, DomainInfo(_, _, DevicePattern)) =>
        implicit def executionContext: ExecutionContext = context.system.dispatcher
        metaDataRetrievalFuture(devicePath) pipeTo self

      // A failed metadata future ends retrieval early, and the export starts with whatever
      // metadata was collected so far.
      case Status.Failure(cause) =>
        logger.error(s"Unable to retrieve device meta data due to $cause. Aborting meta data retrieval ...", cause)
        unstashAll()
        startExport(client, acc.values.toSeq.sorted, indeterminateProgress)

      // Removes the device's canonical path from pending; collected metadata is keyed by the last
      // path element, so two devices with the same last element keep only one entry.
      case metaData @ ExportMetaData(_, _, _, _, _, _, canoPath, _, _) =>
        val pending: Set[Path]  = pendingRequests - canoPath
        if(pending.isEmpty) {
          unstashAll()
          startExport(client, (metaData +: acc.values.toSeq).sorted, indeterminateProgress)
        } else {
          context.become(retrievingMetaData(client, acc + (canoPath.last -> metaData), pending))
        }

      // Cancelling during retrieval marks every item Canceled and then waits, like a normal
      // cancel, for each writer's canceled detail.
      case CancelExport(`sessionId`) =>
        logger.debug(s"Cancel session with $sessionId.")
        cancelExport(client, Aggregated.Default.withDetails(items.map(identifier => Detail.Canceled(identifier))))

      // everything else waits until the meta data retrieval is finished
      case _ => stash()
    }

    // The first browse targets the devices node; its reply leads to the per-device browses above.
    informationModelRoot ! AddressedV2(DevicesPath, SessionData.defaultSystem, Browse)
    context.become(retrievingMetaData(currentClient))
  }

  /**
   * All five reads are started before the for-comprehension, so they run concurrently and the
   * comprehension only joins them; if any read fails, the resulting future fails.
   */
  private[this] def metaDataRetrievalFuture(devicePath: Path)(implicit executionContext: ExecutionContext): Future[ExportMetaData] = {
    import informationModelConfig.timeout.informationModelAsk
    val productNamePath = (devicePath / BaseElements.GeneralElementName / GeneralElements.ModelElement).canonicalized
    val namePath = (devicePath / BaseElements.NameElement).canonicalized
    val vendorPath = (devicePath / BaseElements.GeneralElementName / GeneralElements.ManufacturerElement).canonicalized
    val serialPath = (devicePath / BaseElements.GeneralElementName / GeneralElements.SerialNumberElement).canonicalized
    val softwareRevisionPath = (devicePath / BaseElements.GeneralElementName / GeneralElements.SoftwareRevisionElement).canonicalized
    val productNameOptFut = stringOptFuture(productNamePath)
    val nameOptFut = stringOptFuture(namePath)
    val vendorOptFut = stringOptFuture(vendorPath)
    val serialOptFut = stringOptFuture(serialPath)
    val softwareRevisionOptFut = stringOptFuture(softwareRevisionPath)
    for {
      productNameOpt <- productNameOptFut
      nameOpt <- nameOptFut
      vendorOpt <- vendorOptFut
      serialOpt <- serialOptFut
      softwareRevisionOpt <- softwareRevisionOptFut
    } yield {
      ExportMetaData(
        productNameOpt,
        nameOpt,
        vendorOpt,
        serialOpt.getOrElse("missing serial"), //TODO: proper support for this
        None, //TODO: proper support for this
        "", //TODO: proper support for this
        devicePath.canonicalized,
        softwareRevisionOpt
      )
    }
  }

  /**
   * Only a ReadResponse for this exact path holding a non-empty string gives Some; any other reply
   * gives None, while a failed ask, such as a timeout, fails the future.
   */
  private[this] def stringOptFuture(path: CanonicalPath)(implicit executionContext: ExecutionContext, timeout: Timeout): Future[Option[String]] = {
    (informationModelRoot ? AddressedV2(path, SessionData.defaultSystem, Read)).map {
      case ReadResponse(`path`, ValueOnly(ValueType.StringValueType(string))) if string.nonEmpty =>
        Some(string)
      case _ =>
        None
    }
  }

}

/**
 * The companion only mixes in name-with-sequence-number support.
 */
object AbstractExportSessionActor extends NameWithSequenceNumberSupport
