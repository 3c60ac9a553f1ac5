/*
 * Writes a plain-text export item's lines to a new file on a background future and reports
 * progress to an actor after each line. The file name comes from the first metadata entry, with
 * suffixes merged and a txt extension. The outcome goes to the inherited onComplete handler, and
 * an IllegalArgumentException raised before the future starts is reported as a failure at once.
 */
package com.renvaro.controller.common.export.service.writer

import java.io._

import akka.actor.ActorRef
import com.renvaro.controller.common.export.PlainTextExportItem
import com.renvaro.controller.common.export.service.writer.PlainTextFileWriter._
import com.renvaro.controller.common.export.service.{ ExportFileWriter, ExportMetaData }
import com.renvaro.controller.utils.io.{FileUtils, IOUtils}
import com.renvaro.controller.utils.logging.{Logger, Logging}
import com.renvaro.controller.utils.progress.Progress.Detail

import scala.concurrent.{ExecutionContext, Future}

object PlainTextFileWriter {
  protected[writer] val Extension = "txt"
  protected[writer] val TextTempFolderName = "Text"
  val SystemLogsDir : File = new File("/data/system_logs")
}

class PlainTextFileWriter(
                           val globalTempFolder: File,
                           val exportProgressListener: ActorRef,
                           val exportItem: PlainTextExportItem,
                           suffix: Option[String])(implicit val logger: Logger) extends ExportFileWriter with Logging {

  override protected[this] def specificTempFolderName: String = TextTempFolderName
  /**
   * Total step count for progress messages.
   */
  private[this] val lines = exportItem.content.size

  private[this] def userExportMetaData(exportMetaData: ExportMetaData, itemSuffix: Option[String]): ExportMetaData = {
    // Both suffixes present joins them with a space, e.g. "A" and "B" give "A B". Only one present
    // gives that one, and neither gives None.
    val resSuffix = suffix.fold(itemSuffix) { s =>
      Some(itemSuffix.fold(s) { is =>
        s"$s $is"
      })
    }
    exportMetaData.copy(contentTypeSuffixOpt = resSuffix, extension = Extension)
  }

  override def start(exportMetaData: Seq[ExportMetaData], targetFolder: File)(implicit exec: ExecutionContext): Unit = {
    try {
      val exportFile = FileUtils.writableFileName(targetFolder, userExportMetaData(exportMetaData.head, exportItem.suffixOpt).fileName)

      Future {
        // createNewFile returns false when the file exists, so an existing file is never
        // overwritten; that case fails the future with an IOException instead.
        if (exportFile.createNewFile()) {
          var step = 0
          // Step 0 is sent before writing, and steps then run 1 to lines.
          updateProgress(step)
          IOUtils.withCloseable(new PrintWriter(new FileOutputStream(exportFile))) { writer =>
            for (line <- exportItem.content) {
              step = step + 1
              writer.println(line)
              updateProgress(step)
            }
            // PrintWriter does not throw on write errors; checkError flushes and reports whether
            // any occurred.
            if (writer.checkError()) {
              throw new IOException("Unable to write file: " + exportFile.getAbsolutePath)
            }
          }
        } else {
          throw new IOException("Unable to write file: " + exportFile.getAbsolutePath)
        }
      } onComplete onComplete(exportFile, lines)
    } catch {
      // Only synchronous errors are caught here; failures inside the future reach onComplete.
      case iae: IllegalArgumentException =>
        logger.error(s"Export failed for file to folder $targetFolder.", iae)
        exportProgressListener ! Detail.Failed(exportItem, lines, reason(iae))
    }
  }

  private def updateProgress(step: Int): Unit = {
    exportProgressListener ! Detail.Updating(exportItem, step, lines)
  }
}
