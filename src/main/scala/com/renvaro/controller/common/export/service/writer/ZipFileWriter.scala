/*
 * Packs a list of files into one zip archive in the background and reports byte-based progress to
 * an actor. exportInto picks the archive's file name. start runs exportFilesToZip in a Future and
 * passes the outcome, together with the archive file and its size, to the caller's onComplete.
 * Progress runs from 0 to the summed input sizes, with interim updates after each chunk of bytes
 * written.
 */
package com.renvaro.controller.common.export.service.writer

import java.io._

import akka.actor.ActorRef
import com.renvaro.controller.common.export.api.ExportItem
import com.renvaro.controller.common.export.service.ExportMetaData
import com.renvaro.controller.utils.io.FileUtils.writableFileName
import com.renvaro.controller.utils.io.{IOUtils, ZipUtils}
import com.renvaro.controller.utils.logging.Logger
import com.renvaro.controller.utils.progress.Progress
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream

import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try

object ZipFileWriter {

  val Extension = "zip"
  val ZipTempFolderName = "zipped"
  /**
   * 100 * 1024 = 102400 bytes written between interim progress messages.
   */
  val DefaultReportingChunkSize = 100 * 1024
  private val DefaultMaxBlockSize = 4 * 1024

  /**
   * Requires a non-empty metas; the name comes from the first entry only, with no content-type
   * suffix and the zip extension.
   */
  def exportInto(targetFolder: File, metas: Seq[ExportMetaData]): File = {
    require(metas.nonEmpty, "At least one metadata should be provided for the export!")
    writableFileName(targetFolder, zipExporterMetaData(metas.head).fileName)
  }

  private[this] def zipExporterMetaData(exportMetaData: ExportMetaData) = exportMetaData.copy(
    contentTypeSuffixOpt = None,
    extension = ZipFileWriter.Extension)

  def start(filesToExport: => Seq[File],
            exportInto: File,
            exportProgressListener: ActorRef,
            exportId: ExportItem,
            isCanceled: () => Boolean,
            onComplete: (File, Long) => PartialFunction[Try[Unit], Unit])
           (implicit exec: ExecutionContext, logging: Logger): Unit = {

    // filesToExport is by-name, so it is evaluated inside this Future rather than by the caller.
    Future {
      exportFilesToZip(filesToExport, exportInto, exportProgressListener, exportId,
        DefaultReportingChunkSize, isCanceled)
    }.onComplete(result => onComplete(exportInto, exportInto.length())(result))
  }

  private[this] def exportFilesToZip(filesToExport: Seq[File],
                                     exportInto: File,
                                     exportProgressListener: ActorRef,
                                     exportId: ExportItem,
                                     reportingChunkSize: Int,
                                     isCanceled: () => Boolean)(implicit logger: Logger): Unit = {
    // Fails rather than overwrite an existing archive.
    if (!exportInto.createNewFile())
      throw new IOException("New export file creation error: " + exportInto.getAbsolutePath)

    if (exportInto.getFreeSpace <= 0) {
      throw new IOException(s"No space left on device (for file ${exportInto.getAbsolutePath}).")
    }

    // The total is in uncompressed input bytes, so progress tracks input consumed rather than
    // archive size.
    val totalSize = filesToExport.map(_.length).sum

    exportProgressListener ! Progress.Detail.Updating(
      identifier = exportId,
      processedUnits = 0L,
      overallUnits = totalSize)

    IOUtils.withCloseable(new ZipArchiveOutputStream(
      new BufferedOutputStream(new FileOutputStream(exportInto)))) { zaos =>

      // If the export was canceled before starting, the empty archive is closed and no final
      // message is sent.
      if (!isCanceled()) {
        addFilesToZipExport(filesToExport, reportedBefore = 0L,
          reportingChunkSize, totalSize, zaos, exportProgressListener, exportId, isCanceled)

        // Brings progress to the full total, which covers any bytes left below a chunk.
        exportProgressListener ! Progress.Detail.Updating(
          identifier = exportId,
          processedUnits = totalSize,
          overallUnits = totalSize)
      }
    }
  }

  protected[this] def addFilesToZipExport(filesToExport: Seq[File],
                                          reportedBefore: Long,
                                          reportingChunkSize: Int,
                                          totalSize: Long,
                                          zaos: ZipArchiveOutputStream,
                                          exportProgressListener: ActorRef,
                                          exportId: ExportItem,
                                          isCanceled: () => Boolean)(implicit logger: Logger): Unit = {
    if (filesToExport.isEmpty) {
      logger.warn(s"No files to export into $zaos during $exportId!?")
    } else {
      logger.debug(s"Adding files $filesToExport")
    }
    // allReported starts from reportedBefore so that progress continues on top of earlier counts.
    var allReported = reportedBefore
    var bytesSinceReport: Int = 0

    // Progress is only reported once at least a full chunk of bytes has been written.
    ZipUtils.addFilesToZip(filesToExport, zaos, onBytesWritten = { copied: Int =>
      bytesSinceReport += copied
      // Example: if each callback reports 4096 bytes, the 25th one brings bytesSinceReport to
      // 102400 and triggers a report.
      if (bytesSinceReport >= reportingChunkSize) {
        allReported += bytesSinceReport.toLong
        bytesSinceReport = 0
        // Capped with min so that processedUnits never exceeds overallUnits.
        exportProgressListener ! Progress.Detail.Updating(
          identifier = exportId,
          processedUnits = allReported min totalSize,
          overallUnits = totalSize)
      }
      }, maxBlockSize = DefaultMaxBlockSize, isCanceled)
  }
}
