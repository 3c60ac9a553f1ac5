package com.renvaro.controller.common.export.service.writer

import javax.xml.transform.stream.{StreamSource, StreamResult}

import com.renvaro.controller.common.export.EventsExportItem
import com.renvaro.controller.common.export.service.writer.xml.{TransformerOutputKeys, EventDeclarations, Structure}
import com.renvaro.controller.common.export.service.{ExportFileWriter, ExportMetaData}
import com.renvaro.controller.common.informationmodel.config.InformationmodelConfigComponent
import com.renvaro.controller.common.informationmodel.events.query._
import com.renvaro.controller.common.informationmodel.events.query.EventFields.IdField
import com.renvaro.controller.common.informationmodel.events.{EventQueryResult, Event, EventId}
import com.renvaro.controller.utils.concurrent.LookaheadIterator
import com.renvaro.controller.utils.io
import com.renvaro.controller.utils.l10n.Utf8
import com.renvaro.controller.utils.logging.Logging
import com.renvaro.controller.utils.progress.Progress.Detail.Updating
import com.renvaro.controller.utils.xml.StreamingXmlWriter
import akka.actor.ActorRef
import akka.pattern.ask
import akka.util.Timeout
import java.io._
import javax.xml.transform.{TransformerFactory, Transformer}
import scala.concurrent.{ExecutionContext, Future}

/**
 * Description: Template for a [[com.renvaro.controller.common.export.service.ExportFileWriter]] specifically for
 * events.
 */
trait EventsFileWriter extends ExportFileWriter {
  this: Logging =>

  // Abstract
  //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

  def informationmodelConfig: InformationmodelConfigComponent#InformationmodelConfig

  def exportItem: EventsExportItem

  def queryActor: ActorRef

  // Members declared in com.renvaro.controller.common.export.service.ExportFileWriter
  //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

  // It is used in "def overallUnits" which is passed to "onComplete" of the base class !!!
  private[this] var _totalEvents: Int = _
  // this is incremented after each withdrawn events batch and published to listeners
  private[this] var currentEvents: Int = _

  // Since we draw the events in chunks, we know the total amount of events to export only
  // after the first chunk was processed!
  protected[this] def overallUnits: Int = _totalEvents

  protected[this] def eventLogExportMetaData(exportMetaData: ExportMetaData) =
    exportMetaData.copy(contentTypeSuffixOpt = Some("events"), extension = "xml")

  // Own members
  //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  private[this] def initialQuery()(implicit timeout: Timeout,
                                   exec: ExecutionContext): Future[EventQueryResult] = {
    val query = exportItem.query
    // Only the first query asks for the total size, and later queries set it to false. The two
    // result patterns below depend on this split.
    val newQuery = query.copy(returnTotalSize = true)

    // in the initial query the value "_totalEvents" is initialized
    (queryActor ? newQuery).map {
      // This match is partial. A result without a total size fails the future with a MatchError.
      case result@EventQueryResult(_, _, _, Some(totalSize)) =>
        _totalEvents = totalSize

        // An empty, complete result makes the takeWhile in eventIteratorGetter stop, so a cancel
        // during the first query writes no events.
        if (this.isCanceled) {
          result.copy(events = scala.collection.immutable.Seq.empty, incomplete = false)
        } else {
          result
        }
    }
  }

  private[this] def consecutiveQuery(lastId: EventId)(implicit timeout: Timeout,
                                                      exec: ExecutionContext): Future[EventQueryResult] = {
    val query = exportItem.query

    // Each follow-up chunk keeps the export's own criteria and adds the condition that ids are
    // less than the last id of the previous chunk.
    val criteria = exportItem.query.criteria && EventFieldComparison(IdField, LessThan, lastId)
    val newQuery = query.copy(criteria = criteria, returnTotalSize = false)

    (queryActor ? newQuery).map {
      // This match is partial. A follow-up result that carries a total size fails the future with
      // a MatchError.
      case result@EventQueryResult(_, _, _, None) =>
        if (this.isCanceled) {
          result.copy(events = scala.collection.immutable.Seq.empty, incomplete = false)
        } else {
          result
        }
    }
  }

  /**
   * The query sequence is wrapped in a function, so each call of the getter starts again from the
   * initial query.
   */
  protected[this] def eventIteratorGetter()
                                         (implicit timeout: Timeout,
                                          exec: ExecutionContext): (() => Iterator[Event]) = {
    // The LookaheadIterator is used to "prefetch" events while not infinitely reserving space for events
    () => LookaheadIterator.iterate(
      initialQuery()) {
      case result@EventQueryResult(_, lastEvents, lastIncomplete, _) =>
        val isComplete = !lastIncomplete

        if (!this.isCanceled) {
          // Progress adds up chunk sizes. For example, chunks of 100, 100 and 50 with a total of
          // 250 report 100, 200 and then 250.
          currentEvents += lastEvents.size
          exportProgressListener ! Updating(exportItem, currentEvents, _totalEvents)
        }

        // The empty result built here is what ends the iteration, through the takeWhile below.
        if (this.isCanceled || isComplete) {
          // end iteration
          Future(result.copy(events = scala.collection.immutable.Seq.empty, incomplete = false))
        } else {
          consecutiveQuery(lastEvents.last.id)
        }
    }
      // The iteration must be ended if the EventQueryResult is empty - this is also the case if export is canceled
      .takeWhile(_.events.nonEmpty)
      .flatMap(_.events)
  }

  override def start(exportMetaData: Seq[ExportMetaData],
                     targetFolder: File)
                    (implicit exec: ExecutionContext) = {
    // Only the first metadata entry decides the file name.
    require(exportMetaData.nonEmpty, "At least one metadata should be provided for the export!")
    implicit val timeout: Timeout = informationmodelConfig.duration.eventLogActorMaxQuery

    val transformIn = new PipedInputStream
    val out = new PipedOutputStream(transformIn)
    val exportFile = io.FileUtils.writableFileName(targetFolder, eventLogExportMetaData(exportMetaData.head).fileName)
    val transformer = TransformerFactory.newInstance().newTransformer()

    Future {
      // this future is responsible for putting all export elements together
      if (exportFile.createNewFile()) {
        configureTransformer(transformer)
        // The transform reads from the pipe while this future writes to it, so both run at the same time
        // and it actually executes the transformation to the outputfile.
        val transformFuture = Future {
          io.IOUtils.withCloseable(transformIn) { in =>
            io.IOUtils.withCloseable(new FileOutputStream(exportFile)) { fileOut =>
              transformer.transform(new StreamSource(in), new StreamResult(fileOut))
            }
          }
        }
        io.IOUtils.withCloseable(new OutputStreamWriter(out, Utf8)) { writer =>
          new StreamingXmlWriter(Structure.EventLog(eventIteratorGetter()))(EventDeclarations.EventLogWriting).write(writer)
        }
        transformFuture
      } else {
        throw new IOException("Unable to write file: " + exportFile.getAbsolutePath)
      }
    }.flatMap(identity).onComplete(super.onComplete(exportFile, overallUnits))
  }

  private[this] def configureTransformer(transformer: Transformer) = {
    transformer.setOutputProperty(javax.xml.transform.OutputKeys.ENCODING, "UTF-8")
    transformer.setOutputProperty(javax.xml.transform.OutputKeys.INDENT, "yes")
    transformer.setOutputProperty(TransformerOutputKeys.IndentAmount, "2")
  }
}
