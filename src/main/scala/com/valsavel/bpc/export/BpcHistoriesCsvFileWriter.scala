/*
 * Exports a histories export item to a CSV file by turning it into an export filter, asking the
 * query actor to create an exporter for a file in the target folder, and then pulling batches from
 * that exporter on a future. Progress goes to the listener actor as Indeterminate, then Updating
 * per unfinished batch. A filter that cannot be built, or an exporter that cannot be created, is
 * reported as Failed with zero processed units. The companion object holds the conversion helpers
 * that start uses.
 */
package com.valsavel.bpc.export

import java.io.File

import akka.actor.ActorRef
import akka.pattern._
import akka.util.Timeout
import com.renvaro.controller.common.export.HistoriesExportItem
import com.renvaro.controller.common.export.service.{ ExportFileWriter, ExportMetaData }
import com.renvaro.controller.common.histories.api.request._
import com.renvaro.controller.common.informationmodel.config.InformationmodelConfigComponent
import com.renvaro.controller.common.informationmodel.constants.{ ActiveProgramElements, BaseElements, ProgrammingElements, UnitElements }
import com.renvaro.controller.common.informationmodel.structure.CanonicalPath
import com.renvaro.controller.utils.collection.TakeUntilIterator
import com.renvaro.controller.utils.io.FileUtils
import com.renvaro.controller.utils.logging.Logging
import com.renvaro.controller.utils.progress.Progress
import org.joda.time.Duration

import scala.concurrent.{ ExecutionContext, Future }
import scala.util.{ Failure, Success, Try }

object BpcHistoriesCsvFileWriter {

  val Extension = "csv"

  private val TempFolderName = "historiescsvexport"

  private def csvExporterMetaData(exportMetaData: ExportMetaData) = exportMetaData.copy(contentTypeSuffixOpt = None, extension = Extension)
  /**
   * The file name comes from the first metadata only, with its content type suffix dropped and the
   * csv extension set.
   */
  private def exportInto(targetFolder: File, metas: Seq[ExportMetaData]) = {
    // start calls this outside any Try, so empty metas throws from start itself.
    require(metas.nonEmpty, "At least one metadata should be provided for the export!")
    FileUtils.writableFileName(targetFolder, csvExporterMetaData(metas.head).fileName)
  }

  /** BPC export to CSV only supports a set of [[CanonicalPath]]s belonging to the same (single) Unit.
   * Returns the path of that unit, if any of the paths lies below a unit.
   */
  private def extractSingleUnitPath(paths: Seq[CanonicalPath]): Option[CanonicalPath] = {
    import BaseElements._

    // Takes the element right after UnitsElement in each path and ignores paths that do not start
    // with it. For example, two paths under the same unit collapse to one distinct entry.
    val units = paths.collect {
      case CanonicalPath(UnitsElement, unit, _*) => unit
    }.distinct

    // This runs inside the Try of historiesExportItemToExportFilter, so two or more units turn
    // into a Failure.
    require(units.size < 2, s"Exporting BPC data tracks from several units ($units) into CSV is not supported.")
    if (units.isEmpty) None else Option((UnitsElement / units.head).canonicalized)
  }

  private def historiesExportItemToExportFilter(hei: HistoriesExportItem): Try[ExportFilter] = Try {
    import UnitElements._
    import ProgrammingElements._
    import ActiveProgramElements._

    // Only a zero resolution is accepted. Any other resolution fails the conversion.
    require(hei.resolution == Duration.ZERO, "Resolution filtering is not supported for BPC CSV export")
    // If the paths belong to a single unit, that unit's program runtime is exported as well.
    val pathsOpt = hei.pathsOpt.map { exportPaths =>
      val unitPathOpt = extractSingleUnitPath(exportPaths.toSeq)
      // With no unit path the paths stay as they are. Otherwise the unit's program runtime path is
      // added to the set.
      unitPathOpt.fold(exportPaths) { unitPath =>
        val runTimeSubPath = ProgrammingElement / ActiveProgramElement / ProgramRuntimeElement
        exportPaths + (unitPath ++ runTimeSubPath).canonicalized
      }
    }

    ExportFilter(
      pathsFilter = pathsOpt,
      from = hei.from,
      until = hei.until
    )
  }

  /**
   * Merges a failed ask with a failed nextBatchTry, so start only has to handle one failure.
   */
  private def unwrap(t: Try[CreateExporterResponse]): Try[() ⇒ ExportProgress] = {
    t match {
      case Success(response: CreateExporterResponse) ⇒ response.nextBatchTry
      case Failure(ex)                               ⇒ Failure(ex)
    }
  }

  /**
   * Used for both a filter that cannot be built and an Error batch.
   */
  class FailedExportException(msg: String) extends Exception(msg)
}

final class BpcHistoriesCsvFileWriter(
    val globalTempFolder: File,
    val exportProgressListener: ActorRef,
    val exportItem: HistoriesExportItem,
    queryActor: ActorRef,
    informationmodelConfig: InformationmodelConfigComponent#InformationmodelConfig
)(implicit val logger: com.renvaro.controller.utils.logging.Logger)
    extends ExportFileWriter with Logging {

  import Progress.Detail.{ Failed, Indeterminate, Updating }

  import BpcHistoriesCsvFileWriter._

  /**
   * Implicit timeout for the ask made in start.
   */
  implicit val historyAskTimeout = informationmodelConfig.timeout.historyServiceAsk

  override protected[this] def specificTempFolderName: String = TempFolderName

  private def exportAll(batches: Iterator[ExportProgress], exportInto: File)(implicit ec: ExecutionContext): Unit = {
    // Buffering lets the first batch be read without being consumed. Its overallUnits is passed to
    // onComplete, or 0 if there is no batch.
    val batchesBuffered = batches.buffered
    val headOption = if (batchesBuffered.hasNext) Option(batchesBuffered.head) else None

    def onComplete() = {
      this.onComplete(exportInto, headOption.fold(0l) { _.overallUnits })
    }

    Future {
      // find consumes batches until the first completed one and sends Updating for each batch
      // before it. If iteration ends without a completed batch, the result is None.
      val lastBatchResult = batchesBuffered.find { batchResult ⇒
        if (!batchResult.isCompleted) exportProgressListener ! Updating(exportItem, batchResult.processedUnits, batchResult.overallUnits)
        batchResult.isCompleted
      }

      lastBatchResult.foreach {
        // Throwing inside the future makes it fail when the final batch is an Error.
        case ExportProgress.Error(processedUnits, overallUnits) =>
          throw new FailedExportException(s"CSV export failed at $processedUnits of $overallUnits")
        case _                                                  =>
      }
    }.onComplete(onComplete())
  }

  private def iterateBatchesWithCancelling(nextBatch: () ⇒ ExportProgress): Iterator[ExportProgress] = {
    import TakeUntilIterator._
    // Fetches a batch only on demand, and stops on a completed batch or once the writer is
    // canceled.
    Iterator.continually(nextBatch()).takeUntil(batchResult ⇒ batchResult.isCompleted || isCanceled)
  }

  def start(metas: Seq[ExportMetaData], targetFolder: java.io.File)(implicit exec: scala.concurrent.ExecutionContext): Unit = {
    historiesExportItemToExportFilter(exportItem) match {
      case Failure(ex) =>
        val errMsg = s"HistoriesExportItem $exportItem cannot be converted, because $ex"
        logger warn(errMsg, ex)
        exportProgressListener ! Failed(exportItem, 0L, reason(new FailedExportException(errMsg)))
      case Success(exportFilter) =>
        val exportIntoFile: File = exportInto(targetFolder, metas)

        // Sent before the ask, so the listener sees activity while the exporter is being created.
        exportProgressListener ! Indeterminate(exportItem)

        logger debug s"Sending filter $exportFilter to ${queryActor} for item: $exportItem"
        // The ask uses the implicit historyAskTimeout. mapTo fails the future if the reply is not
        // a CreateExporterResponse.
        val eventualResponse = (queryActor ? CreateExporter(exportFilter, exportIntoFile, BpcExportConfiguration)).mapTo[CreateExporterResponse]
        eventualResponse onComplete {
          unwrap(_) match {
            case Success(nextBatch) ⇒ exportAll(iterateBatchesWithCancelling(nextBatch), exportIntoFile)
            case Failure(ex) ⇒
              logger.warn(s"CSV Exporter for exportItem $exportItem with config $BpcExportConfiguration into file $exportIntoFile couldn't be created because $ex", ex)
              exportProgressListener ! Failed(exportItem, 0L, reason(ex))
          }
        }
    }
  }
}
