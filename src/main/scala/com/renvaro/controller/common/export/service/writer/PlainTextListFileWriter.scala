/*
 * Writes each item of a plain-text list export to its own text file, one content element per line,
 * each file in its own Future. File names come from the first metadata entry plus the writer's and
 * item's suffixes. Progress counts finished files out of the item count, using a step counter that
 * the Futures share under the instance lock, and the combined result goes to onCompleteSeq.
 */
package com.renvaro.controller.common.export.service.writer

import java.io.{File, FileOutputStream, IOException, PrintWriter}

import akka.actor.ActorRef
import com.renvaro.controller.common.export.PlainTextListExportItem
import com.renvaro.controller.common.export.service.{ExportFileWriter, ExportMetaData}
import com.renvaro.controller.utils.io.FileUtils._
import com.renvaro.controller.utils.io.IOUtils._
import com.renvaro.controller.utils.logging.{Logger, Logging}
import com.renvaro.controller.utils.progress.Progress

import scala.concurrent.{ExecutionContext, Future}

class PlainTextListFileWriter(override val globalTempFolder: File,
                              override val exportProgressListener: ActorRef,
                              val exportItem: PlainTextListExportItem,
                              suffix: Option[String] = None) (implicit val logger: Logger)
  extends ExportFileWriter with Logging {
  /**
   * Number of items, which is the number of files expected and the overall progress units, not a
   * count of text lines.
   */
  private[this] val lines = exportItem.items.size

  override protected[this] def specificTempFolderName: String = PlainTextFileWriter.TextTempFolderName

  // The writer's suffix comes first, followed by the item's own suffix if present.
  private[this] def userExportMetaData(exportMetaData: ExportMetaData, itemSuffix: Option[String]) = exportMetaData.copy(
    contentTypeSuffixOpt = {
      // With suffix Some("a") and item suffix Some("b") the result is Some("a b"); if only one is
      // present that one is used, and with neither it is None.
      val resSuffix = suffix.fold(itemSuffix)(s => Some(itemSuffix.fold(s)(is => s"$s $is")))
      resSuffix
    },
    extension = PlainTextFileWriter.Extension)

  override def start(exportMetaData: Seq[ExportMetaData], targetFolder: File)(
    implicit exec: ExecutionContext): Unit = {

    var step = 0

    updateProgress(step)
    try {
      // Keyed by file, so two items that resolve to the same name leave only the later item's
      // content.
      val files = exportItem.items.map(
        item => (writableFileName(targetFolder, userExportMetaData(exportMetaData.head, item.suffixOpt).fileName), item.content)).toMap

      Future.sequence(files.toSeq.collect {
        // Cancellation is checked while the Futures are being created, so items not yet scheduled
        // are dropped.
        case (exportFile, content) if !isCanceled =>

          Future {
            // An existing file is never overwritten: if createNewFile returns false, that Future
            // fails.
            if (exportFile.createNewFile()) {
              withCloseable(new PrintWriter(new FileOutputStream(exportFile))) { writer =>
                content.foreach { line =>
                  writer.println(line)
                }
                // PrintWriter swallows IOExceptions, so checkError is the only way to detect a
                // failed write.
                if (writer.checkError()) {
                  throw new IOException("Unable to write file: " + exportFile.getAbsolutePath)
                }
              }
              this.synchronized {
                step += 1
                updateProgress(step)
              }
              exportFile
            } else {
              throw new IOException("Unable to write file: " + exportFile.getAbsolutePath)
            }
          }
      }).onComplete(onCompleteSeq(files.keys.toSeq, lines))
    } catch {
      // Only a synchronous IllegalArgumentException is reported here; failures inside the Futures
      // reach onCompleteSeq.
      case iae: IllegalArgumentException =>
        logger.error(s"Export failed for files to folder $targetFolder.", iae)
        exportProgressListener ! Progress.Detail.Failed(exportItem, lines, reason = reason(iae))
    }
  }

  private def updateProgress(step: Int): Unit = {
    exportProgressListener ! Progress.Detail.Updating(identifier = exportItem, processedUnits = step, overallUnits = lines)
  }
}
