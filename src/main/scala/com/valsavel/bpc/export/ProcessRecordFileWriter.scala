/*
 * Exports one process's records to a zip file and reports progress and the result to the export
 * framework. start picks a writable file name, asks the record export service to begin, and stores
 * the returned session id so that cancel can stop the export on the service side. It then walks
 * the service's progress stream. Updates go to the listener, and final states are routed through
 * onComplete. onComplete sets isComplete first, so a stream that ends with no final state can
 * still be reported as a failure.
 */
package com.valsavel.bpc.export

import java.io.File

import akka.actor.ActorRef
import com.renvaro.controller.common.export.service.{ExportFileWriter, ExportMetaData}
import com.renvaro.controller.utils.io.FileUtils
import com.renvaro.controller.utils.logging.{Logger, Logging}
import com.renvaro.controller.utils.progress.Progress
import com.valsavel.bpc.processrecords.api.ProcessRecordExport

import scala.concurrent.ExecutionContext
import scala.util.{Failure, Success, Try}

class ProcessRecordFileWriter(val globalTempFolder: File, val exportProgressListener: ActorRef, val exportItem: ProcessRecordExportItem, processExportService: ProcessRecordExport)(implicit val logger:Logger)
  extends ExportFileWriter with Logging {
  override protected[this] val specificTempFolderName: String = "ProcessRecord" + exportItem.processMetadata.id.asString

  @volatile private[this] var sessionOption = Option.empty[com.valsavel.bpc.processrecords.api.ExportSessionID]

  def processRecordMetadata(metaData: ExportMetaData): ExportMetaData = {
    // For example, a last unit path element A and the name Orders give the suffix A_Orders with a
    // zip extension.
    metaData.copy(contentTypeSuffixOpt = Some(exportItem.processMetadata.unitPath.last.toString + "_"+exportItem.processMetadata.name), extension = "zip")
  }

  override def cancel(): Unit = {
    super.cancel()
    // Before the session id is stored, cancel only reaches the superclass.
    sessionOption.foreach { sessionID=>
      processExportService.cancelExport(sessionID)
    }
  }

  @volatile private[this] var isComplete = false
  override protected[this] def onComplete(exportFile: File, overallUnits: Long): PartialFunction[Try[Unit], Unit] = {
    val updateComplete: PartialFunction[Try[Unit], Try[Unit]] = {
      // This case matches every result, so isComplete is set before the superclass handler runs.
      case x =>
        isComplete = true
        x
    }
    updateComplete andThen super.onComplete(exportFile, overallUnits)
  }

  override def start(exportMetaDataSeq: Seq[ExportMetaData], targetFolder: File)(implicit exec: ExecutionContext): Unit = {
    // Only the first metadata entry is used, and an empty sequence throws on head.
    val file = FileUtils.writableFileName(targetFolder, processRecordMetadata(exportMetaDataSeq.head).fileName)
    val exportSessionFuture = processExportService.startExport(exportItem.processMetadata.id, file)
    exportSessionFuture.onComplete {
      case Success((sessionID, progressIterator)) =>
        sessionOption = Some(sessionID)
        progressIterator.foreach {
          case Progress.Detail.Success(_, overallUnits) =>
            onComplete(file, overallUnits)(Success())

          case Progress.Detail.Failed(_, overallUnits, cause) =>
            onComplete(file, overallUnits)(Failure(new Exception(s"Export to ${file.getAbsolutePath} failed.")))

          case Progress.Detail.Canceled(_) =>
            // A cancelled export is finished as a success with zero units.
            onComplete(file, 0)(Success())

          case Progress.Detail.Updating(_, processedUnits, overallUnits) =>
            // The item is re-tagged with exportItem so the listener sees this export.
            exportProgressListener ! Progress.Detail.Updating(exportItem, processedUnits, overallUnits)

          case Progress.Detail.Indeterminate(_) =>
            exportProgressListener ! Progress.Detail.Indeterminate(exportItem)
        }
        // the progress ended without a final result
        if(!isComplete)
          onComplete(file, 0)(Failure(new ProcessRecordExportFailedException(file)))

      case Failure(exception) =>
        // If the export cannot start at all, the failure is reported with zero units.
        onComplete(file, 0)(Failure(exception))
    }

  }
}
