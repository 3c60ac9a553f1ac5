/*
 * Writes history samples into an xlsx sheet built from a template, reporting progress to
 * exportProgressListener as it goes. start first runs initializeHistoriesExport, which asks
 * queryActor for the sample count and for one sample that fixes the column layout, and stores the
 * results in the mutable fields below. Only when both answers succeed does startSerializing run;
 * headers, the column lookups and progress reporting all read those fields. Rows come from
 * sampleIteratorGetter, which fetches samples in pages of 100 until the history is complete or the
 * export is canceled.
 */
package com.renvaro.controller.common.export.service.writer

import java.io.File

import akka.actor.ActorRef
import akka.pattern.ask
import akka.util.Timeout
import com.renvaro.controller.common.export.HistoriesExportItem
import com.renvaro.controller.common.export.service.writer.excel.ColumnReference
import com.renvaro.controller.common.export.service.writer.excel.xlsx.Sheet.Row
import com.renvaro.controller.common.export.service.writer.excel.xlsx.Xlsx.colRef
import com.renvaro.controller.common.export.service.writer.excel.xlsx.histories.{HistoriesSheetBoilerplate, XlsxHistoriesDeclarations}
import com.renvaro.controller.common.export.service.writer.excel.xlsx.XlsxFileWriter
import com.renvaro.controller.common.export.service.{ExportFileWriter, ExportMetaData}
import com.renvaro.controller.common.histories.api.SampleValues
import com.renvaro.controller.common.histories.api.request.{CountSamples, HistoryQuery, SamplesQuery}
import com.renvaro.controller.common.histories.api.response.{SampleCount, SamplesByTimestamp}
import com.renvaro.controller.common.informationmodel.config.InformationmodelConfigComponent
import com.renvaro.controller.common.informationmodel.structure.CanonicalPath
import com.renvaro.controller.common.informationmodel.variables.{NumericValueType, VariableValue}
import com.renvaro.controller.utils.concurrent.LookaheadIterator
import com.renvaro.controller.utils.io.FileUtils
import com.renvaro.controller.utils.logging.{Logger, Logging}
import com.renvaro.controller.utils.math.CompositeOrdering._
import com.renvaro.controller.utils.progress.Progress
import org.joda.time.Duration

import scala.concurrent.{ExecutionContext, Future}
import scala.util.Failure
import scala.util.control.NonFatal
import scala.util.Success

class HistoriesXlsxFileWriter(override val exportProgressListener: ActorRef,
                              override val globalTempFolder: File,
                              override val exportItem: HistoriesExportItem,
                              queryActor: ActorRef,
                              informationmodelConfig: InformationmodelConfigComponent#InformationmodelConfig)
                             (implicit val logger: Logger)
  extends ExportFileWriter
  with XlsxFileWriter
  with XlsxHistoriesDeclarations
  with Logging {

  import HistoriesXlsxFileWriter._

  /**
   * Total sample count from CountSamples, used as overall units for progress. It stays 0 if the
   * count query fails, and the Failed message then carries 0.
   */
  private[this] var _totalSamples: Int = 0

  /**
   * Running total of samples received. It grows once per fetched page, and not at all after
   * cancellation.
   */
  private[this] var _currentSamples: Int = 0

  override protected[this] def overallUnits: Int = _totalSamples

  /**
   * Track counts from splitting the layout sample into numeric and other values.
   */
  private[this] var chartTrackCount: Int = 0
  private[this] var nonChartTrackCount: Int = 0

  /**
   * Column layout kept in both directions. Both maps are built together from the same list, and
   * looking up an unknown key throws NoSuchElementException.
   */
  private[this] var _pathByColumnRef: Map[ColumnReference, CanonicalPath] = Map.empty
  private[this] var _colRefByPath: Map[CanonicalPath, ColumnReference] = Map.empty

  implicit val timeout: Timeout = informationmodelConfig.timeout.historyServiceAsk

  override protected[this] def specificTempFolderName: String = TempHistoriesFolderName

  protected[this] def pathByColumnRef(ref: ColumnReference): CanonicalPath =
    _pathByColumnRef(ref)

  protected[this] def colRefByPath(path: CanonicalPath): ColumnReference =
    _colRefByPath(path)

  /**
   * Non-numeric tracks sort before numeric ones, because false orders before true, and ties break
   * on the path string. For example, a text track "b" comes before a numeric track "a", which gets
   * the next column.
   */
  implicit val SampleValueOrdering: Ordering[(CanonicalPath, VariableValue[_])] =
    Ordering.by[(CanonicalPath, VariableValue[_]), Boolean](x => x._2.valueType.isInstanceOf[NumericValueType[_]]) orElse
      Ordering.by[(CanonicalPath, VariableValue[_]), String](_._1.toString)

  /**
   * Header cells follow column order, so the header matches the columns assigned during
   * initialization.
   */
  protected[this] def headers: Row =
    HistoriesSheetBoilerplate.historyHeaders(_colRefByPath.toIndexedSeq.sortBy(_._2).map(_._1))

  /**
   * Marks the file name as histories content with an xlsx extension.
   */
  @inline private[this] final def historiesLogExportMetaData(exportMetaData: ExportMetaData): ExportMetaData = {
    exportMetaData.copy(contentTypeSuffixOpt = Some("histories"), extension = "xlsx")
  }

  /**
   * Serialization waits for initialization because it needs the column maps and total. If either
   * query fails, a Failed progress detail is sent and nothing is written.
   */
  override def start(exportMetaData: Seq[ExportMetaData], targetFolder: File)(implicit exec: ExecutionContext): Unit = {
    initializeHistoriesExport().onComplete {
      case Success(_) =>
        startSerializing(exportMetaData, targetFolder)
      case Failure(ex) =>
        logger.warn("Could not initialize history export.")
        exportProgressListener ! Progress.Detail.Failed(exportItem, _totalSamples, reason = reason(ex))
    }
  }

  /**
   * Both futures fail with a MatchError on an unexpected reply. The header query needs exactly one
   * sample, so an empty history also fails here. The onFailure handlers only log, and the failure
   * still reaches start through Future.sequence.
   */
  private[this] def initializeHistoriesExport()(implicit executionContext: ExecutionContext): Future[Seq[Unit]] = {
    val countFuture = (queryActor ? CountSamples(Some(HistoryQuery(exportItem.pathsOpt.getOrElse(Set.empty),
      exportItem.from, exportItem.until, exportItem.resolution)))) map {
      case SampleCount(count, _) => _totalSamples = count
    }

    countFuture onFailure {
      case NonFatal(ex) => logger.warn(s"Could not query count. $ex")
    }

    // a single sample determines the column layout of the sheet
    val headersFuture = (queryActor ? SamplesQuery(pathsOpt = exportItem.pathsOpt, take = Some(1))) map {
      case SamplesByTimestamp(Seq(single), _) =>
        // Tracks are sorted, and column references start at index + 1, so the first track gets
        // colRef(1).
        _pathByColumnRef = single.values.toSeq.sorted.zipWithIndex.map {
          case ((path, _), index) => colRef(index + 1) -> path
        }(collection.breakOut)
        _colRefByPath = _pathByColumnRef.map(_.swap)

        val (chart, nonChart) = single.values.partition(_._2.valueType.isInstanceOf[NumericValueType[_]])

        chartTrackCount = chart.size
        nonChartTrackCount = nonChart.size
    }

    headersFuture onFailure {
      case NonFatal(ex) => logger.warn(s"Could not query headers. $ex")
    }

    Future.sequence(Seq(countFuture, headersFuture))
  }

  /**
   * An empty metadata list throws IllegalArgumentException. Only the first entry decides the file
   * name.
   */
  protected[this] def startSerializing(exportMetaData: Seq[ExportMetaData], targetFolder: File)(implicit timeout: Timeout, executionContext: ExecutionContext): Unit = {
    require(exportMetaData.nonEmpty, "At least one metadata should be provided for the export!")
    val exportFile = FileUtils.writableFileName(targetFolder, historiesLogExportMetaData(exportMetaData.head).fileName)
    exportDataToSheet1(exportFile, HistoriesExcelTemplateName, sampleIteratorGetter(), exportMetaData)()(executionContext, HistoriesWriting)
  }

  /**
   * First page, covering from to until and capped at 100 samples.
   */
  private[this] def initialQuery()(implicit timeout: Timeout): Future[SamplesByTimestamp] =
    (queryActor ? SamplesQuery(exportItem.from, exportItem.until, exportItem.pathsOpt, take = Some(100), resolution = exportItem.resolution))
      .mapTo[SamplesByTimestamp]

  /**
   * When the export is canceled, the reply is swapped for an empty, complete response so the
   * iteration stops.
   */
  private[this] def consecutiveQuery(laterThenLastLatestTimestamp: org.joda.time.DateTime)
                                    (implicit timeout: Timeout, exec: ExecutionContext): Future[SamplesByTimestamp] =
    (queryActor ? SamplesQuery(laterThenLastLatestTimestamp, exportItem.until, exportItem.pathsOpt, take = Some(100), resolution = exportItem.resolution)) map {
      case r: SamplesByTimestamp => if (isCanceled) SamplesByTimestamp(Vector.empty, incomplete = false) else r
    }

  /**
   * Returns a factory, so each call builds a new iterator that starts again from initialQuery.
   * Each response updates progress and produces the next request. When the last page ends at
   * 12:00:00, the next query starts at 12:00:01. A complete or canceled state yields an empty
   * response, takeWhile ends on that first empty page, and flatMap flattens the pages into single
   * samples.
   */
  protected[this] def sampleIteratorGetter()(implicit timeout: Timeout, exec: ExecutionContext): () => Iterator[SampleValues] = () => LookaheadIterator.iterate(initialQuery()) { response =>

    val SamplesByTimestamp(samples, lastIncomplete) = response
    val isComplete = !lastIncomplete

    if (!isCanceled) {
      _currentSamples += samples.size
      exportProgressListener ! Progress.Detail.Updating(exportItem, processedUnits = _currentSamples, overallUnits = _totalSamples)
    }

    if (!isCanceled && !isComplete) consecutiveQuery(samples.last.timestamp.plus(Duration.standardSeconds(1)))
    else Future(response.copy(Vector.empty, incomplete = false))
  }.takeWhile(_.values.nonEmpty).flatMap(_.values)
}

/**
 * Names of the sheet template and of the temporary subfolder.
 */
object HistoriesXlsxFileWriter {
  private val HistoriesExcelTemplateName = "histories_template.xlsx"
  private val TempHistoriesFolderName = "HistoriesExport"
}
