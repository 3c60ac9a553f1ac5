/*
 * Builds a zip archive of the information-model subtree at the export item's start path, the given
 * log files and two device certificate files, wrapped in PGP encryption when the item carries a
 * public key. start picks a writable target file and asks the walker for the subtree
 * asynchronously. writeToFile then runs on the execution context and adds the XML, the logs and
 * the certificates in that order. Progress goes to the listener in kibibytes. Cancellation is
 * checked before the write and before each log file, and is also passed into each file copy.
 */
package com.renvaro.controller.common.export.service.writer

import java.io._
import scala.concurrent.ExecutionContext
import akka.actor.ActorRef
import com.renvaro.controller.common.export.InformationmodelWalker
import com.renvaro.controller.common.informationmodel.config.InformationmodelConfigComponent

import com.renvaro.controller.utils.io.FileUtils.DefaultFallbackFileName
import com.renvaro.controller.common.export.DumpExportItem
import com.renvaro.controller.common.export.service.{ExportFileWriter, ExportMetaData}
import org.apache.commons.compress.archivers.zip.{ZipArchiveEntry, ZipArchiveOutputStream}
import com.renvaro.controller.utils.io.{FileUtils, IOUtils, ZipUtils}
import org.joda.time.DateTime
import com.renvaro.controller.utils.l10n.Utf8
import com.renvaro.controller.common.informationmodel.structure.{ImStructureToXmlConversion, ItemNode}
import com.renvaro.controller.utils.logging.Logging
import com.renvaro.controller.utils.logging.Logger
import java.nio.charset.StandardCharsets
import com.renvaro.controller.utils.progress.Progress

/**
 * Exports everything on / underneath a preselected level into a zipped xml format.
 */
class DumpFileWriter(val globalTempFolder: File, val exportProgressListener: ActorRef, val exportItem: DumpExportItem,
                     informationmodelRoot: ActorRef, informationmodelConfig: InformationmodelConfigComponent#InformationmodelConfig,
                     logFiles: Seq[File], deviceCertificatePublicKeyFile: Option[File] = None, deviceCertificateChainOfTrust: Option[File] = None)(implicit val logger: Logger) extends ExportFileWriter with Logging {  /* scalastyle:off method.length */

  /**
   * Lazy, so the walker is created on first access from start or cancel.
   */
  private[this] lazy val imWalker = new InformationmodelWalker(informationmodelRoot, exportItem.startPath)
  /**
   * Only present when the export item holds an armored public key; when it is None, a plain zip is
   * written.
   */
  private[this] lazy val pgpUtilOpt = exportItem.armoredPublicKeyOpt.map(new PgpExportUtility(_))
  override protected[this] def specificTempFolderName: String = DumpFileWriter.DumpTempFolderName

  /**
   * Forces the "dump" extension so the chosen file name can match FileNameExpression.
   */
  private[this] def dumpExportMetaData(exportMetaData: ExportMetaData) = exportMetaData.copy(
    contentTypeSuffixOpt = None,
    extension = DumpFileWriter.Extension
  )

  override def start(deviceMetaData: Seq[ExportMetaData], targetFolder: File)(implicit exec: ExecutionContext) {
    // Only the head is used; any further metadata entries are ignored.
    require(deviceMetaData.nonEmpty, "At least one metadata should be provided for the export!")

    val metaData = dumpExportMetaData(deviceMetaData.head)
    val file = FileUtils.writableFileName(targetFolder, metaData.fileName, s"${DumpFileWriter.FallbackFileName}.${metaData.extension}")

    file.getName match {
      // The regex must match the whole name and captures everything before "dump", dot included.
      // For example, "device_2.dump" yields the prefix "device_2.", so the XML entry becomes
      // "device_2.xml".
      case DumpFileWriter.FileNameExpression(fileNamePrefix) =>
        imWalker.dump(None)(informationmodelConfig.timeout.informationModelAsk) map { node =>
          // If cancellation comes after the walk, nothing is written, but the completion handler
          // still runs.
          if (!isCanceled) {
            writeToFile(node, file, fileNamePrefix)
          }
        } onComplete (onComplete(file, file.length()))
      case _ => ???
    }
  }

  override def cancel() {
    super.cancel()
    imWalker.cancel()
  }

  /**
   * Writes an information model node to a file.
   * This method will be run inside a ThreadPool, not inside the actor thread.
   *
   * @param imNode The information model node to write
   * @param file The file to write to
   * @param fileNamePrefix The prefix of the xml entry name inside the zip
   */
  private[this] def writeToFile(imNode: ItemNode, file: File, fileNamePrefix: String) {
    // createNewFile returns false when the file already exists. The exception then fails the
    // future that start handed to onComplete.
    val fileCreated = file.createNewFile()
    if (!fileCreated) {
      throw new IOException(s"Unable to write file: ${file.getAbsolutePath}")
    }

    val xml = ImStructureToXmlConversion.itemNodeToPrettyXml(imNode)

    def writeToOutputStream(os: OutputStream) {
      IOUtils.withCloseable(new ZipArchiveOutputStream(os)) { zippedOut =>
        val until = DateTime.now

        val xmlBytes = xml.getBytes(Utf8)
        // The total is in whole KiB, using integer division over the sum of all byte counts. For
        // example, 1,000,000 bytes in total gives 976. Absent certificates count as the length of
        // the placeholder message.
        val totalSize: Long = (xmlBytes.length + logFilesSize(until) +
          (certFileSize(deviceCertificatePublicKeyFile) + certFileSize(deviceCertificateChainOfTrust))) / DumpFileWriter.KibiByteSize
        exportProgressListener ! Progress.Detail.Updating(exportItem, 0, totalSize)
        if (!isCanceled) {
          // getFreeSpace reports free bytes on the file's partition and also returns 0 when that
          // cannot be determined.
          if (file.getFreeSpace <= 0) {
            throw new IOException("No space left on device")
          }

          ZipUtils.addBytesToZip(xmlBytes, new ZipArchiveEntry(s"$fileNamePrefix${DumpFileWriter.SerializationFormatExtension}"), zippedOut)

          // Truncates, so an XML document under 1024 bytes contributes 0 KiB here.
          val kibisSoFar = xmlBytes.length / DumpFileWriter.KibiByteSize
          exportProgressListener ! Progress.Detail.Updating(exportItem, kibisSoFar, totalSize)

          addLogFiles(kibisSoFar, totalSize, zippedOut, until)
          // The certificate offset is recomputed from the total log size, because addLogFiles
          // keeps its running counter in a local variable.
          addCloudCertificates(kibisSoFar + logFilesSize(until) / DumpFileWriter.KibiByteSize, totalSize, zippedOut, until, deviceCertificatePublicKeyFile, deviceCertificateChainOfTrust)

          // The final update reports the full total so the listener ends at 100 % despite
          // rounding.
          exportProgressListener ! Progress.Detail.Updating(exportItem, totalSize, totalSize)
        }
      }
    }

    // The zip stream is closed inside writeToOutputStream before this buffered file stream closes.
    IOUtils.withCloseable(new BufferedOutputStream(new FileOutputStream(file))) { fos =>
      pgpUtilOpt.fold {
        writeToOutputStream(fos)
      } { pgpUtil =>
        pgpUtil.encrypt(fos, file.getName) { encryptedOut =>
          writeToOutputStream(encryptedOut)
        }
      }
    }
  }

  /**
   * Sums the current lengths of all log files; 0 when there are none.
   */
  protected[this] def logFilesSize(until: DateTime): Long = logFiles.map{_.length()}.sum

  protected[this] def addLogFiles(kibisBefore: Long, totalSize: Long, zip: ZipArchiveOutputStream, until: DateTime): Unit = {
    var currentKibis = kibisBefore
    // The byte counter is carried across files, so a remainder from one log counts toward the
    // next.
    var bytesWritten = 0

    if(logFiles.isEmpty) {
      logger.warn("No log files to add!")
    }
    logFiles.foreach { file =>
      logger.debug(s"Adding log file $file")
      if (!isCanceled) {
        ZipUtils.addFileToZip(file, new ZipArchiveEntry(file.getName), zip,
          maxBlockSize = DumpFileWriter.DefaultMaxBlockSize,
          onBytesWritten = { copied =>
            bytesWritten += copied
            val kibis = bytesWritten / DumpFileWriter.KibiByteSize
            // Throttles updates to one per 100 KiB or more. For example, 4096-byte chunks reach
            // 102,400 bytes after 25 callbacks, which gives 100 KiB.
            if(kibis >= 100){
              currentKibis += kibis
              exportProgressListener ! Progress.Detail.Updating(exportItem, currentKibis.min(totalSize), totalSize)
              // Keeps only the bytes below one KiB. Already-counted KiB are dropped from the
              // counter after each report.
              bytesWritten %= DumpFileWriter.KibiByteSize
            }
          },
          isCancelled = () => isCanceled)
      }
    }
  }

  /**
   * Matches addCertFile: an unreadable or absent file is sized as the placeholder text written
   * instead.
   */
  protected[this] def certFileSize(fileOpt: Option[File]): Long = fileOpt.filter(FileUtils.isReadableFile).map(_.length()) getOrElse (DumpFileWriter.NoCloudCertsInstalledMessageBytes.length.toLong)

  protected[this] def addCloudCertificates(kibisBefore: Long, totalSize: Long, zip: ZipArchiveOutputStream, until: DateTime,
                                           publicKeyFile: Option[File], chainOfTrustFile: Option[File]) {
    var currentKibis = kibisBefore
    var bytesWritten = 0

    // A missing or unreadable file yields a placeholder entry with a fixed name rather than a
    // failure.
    def addCertFile(fileOpt: Option[File], absentFileName: String) {
      fileOpt.filter(FileUtils.isReadableFile) match {
        case None => ZipUtils.addBytesToZip(DumpFileWriter.NoCloudCertsInstalledMessageBytes, new ZipArchiveEntry(absentFileName), zip)
        case Some(file) =>
          ZipUtils.addFileToZip(file, new ZipArchiveEntry(file.getName), zip,
            maxBlockSize = DumpFileWriter.DefaultMaxBlockSize,
            onBytesWritten = { written =>
              bytesWritten += written
              // Unlike addLogFiles, this reports on every callback and moves whole KiB into
              // currentKibis immediately.
              currentKibis += bytesWritten / DumpFileWriter.KibiByteSize
              bytesWritten %= DumpFileWriter.KibiByteSize
              exportProgressListener ! Progress.Detail.Updating(exportItem, currentKibis.min(totalSize), totalSize)
            },
            isCancelled = () => isCanceled)
      }
    }

    addCertFile(publicKeyFile, "cloud-certificate-public-key-not-present-on-device")
    addCertFile(chainOfTrustFile, "cloud-certificate-chain-of-trust-not-present-on-device")
  }
}

object DumpFileWriter {
  /**
   * 1024 bytes.
   */
  val KibiByteSize = 1 << 10
  private val SerializationFormatExtension = "xml"

  private val FallbackFileName = DefaultFallbackFileName
  private val Extension = "dump"
  private val FileNameExpression = s"(.+)$Extension".r
  private val DumpTempFolderName = "Dump"
  /**
   * Passed to ZipUtils as maxBlockSize for log and certificate copies.
   */
  private val DefaultMaxBlockSize = 4096
  private val NoCloudCertsInstalledMessage = "This certificate file for Visionize Cloud is not installed on this device"
  private val NoCloudCertsInstalledMessageBytes = NoCloudCertsInstalledMessage.getBytes(StandardCharsets.UTF_8)
}
