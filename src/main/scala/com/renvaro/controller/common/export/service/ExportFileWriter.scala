/*
 * Turns one writer's outcome into a single progress message and removes its files when it fails or
 * is cancelled. Subclasses implement `start` and feed the `Try` of their work through `onComplete`
 * or `onCompleteSeq`. That sends `Success`, `Failed` with a cause from `reason`, or `Canceled` to
 * `exportProgressListener`. `cancel` and the success path both lock `_isCanceled`, so each one
 * sees the other's effect completely. Either the success path finds the flag set and deletes its
 * files, or `cancel` finds the recorded files and deletes them.
 */
package com.renvaro.controller.common.export.service

import java.io.{File, IOException}
import java.util.zip.ZipException

import akka.actor.ActorRef
import akka.pattern.AskTimeoutException
import com.renvaro.controller.common.export.api.ExportItem
import com.renvaro.controller.common.export.api.messages.response.ExportProgress
import com.renvaro.controller.utils.bool.Implicits._
import com.renvaro.controller.utils.io.FileUtils.deleteRecursively
import com.renvaro.controller.utils.logging.Logging
import com.renvaro.controller.utils.progress.Progress.Detail.{Canceled, Failed, Success}
import com.renvaro.controller.utils.progress.Progress.Reason
import com.renvaro.controller.utils.progress.Progress

import scala.concurrent.{ExecutionContext, SyncVar}
import java.util.NoSuchElementException
import java.util.concurrent.TimeoutException
import scala.util.{Failure, Try}
import scala.util.control.NonFatal

// Writes a single export item to one or more files
abstract class ExportFileWriter { this: Logging =>

  def exportItem: ExportItem
  def exportProgressListener: ActorRef
  def globalTempFolder: File

  /**
   * Unset means not cancelled, and only `cancel` ever puts `true` here.
   */
  private[this] val _isCanceled = new SyncVar[Boolean]()     // control var
  /**
   * Stays unset until completion, and `cleanup` deletes nothing while it is unset.
   */
  private[this] val _exportedFiles = new SyncVar[Seq[File]]()  // output var

  /**
   * A `def`, so the path is rebuilt on every call from the global folder and the subclass's name.
   */
  protected[this] def tempFolder: File = new File(globalTempFolder, specificTempFolderName)
  protected[this] def specificTempFolderName: String

  def start(exportMetaDataSeq: Seq[ExportMetaData], targetFolder: File)(implicit exec: ExecutionContext): Unit

  /**
   * The `isSet` check means repeated calls send `Canceled` only once.
   */
  def cancel(): Unit = {
    logger.debug("Cancelling")
    _isCanceled.synchronized {
      if (!_isCanceled.isSet) {
        _isCanceled.put(true)
        exportProgressListener ! Canceled(exportItem)
      }
    }
    cleanup()
  }

  private def cleanup(): Unit =
    // we still may have written some incomplete files, so cleanup.
    _exportedFiles.isSet.option(_exportedFiles.get) foreach { files =>
      deleteFiles(files:_*)
    }

  /**
   * `SyncVar.get` blocks until a value exists, so `isSet` is checked first to return `false` right
   * away when not cancelled.
   */
  def isCanceled: Boolean = _isCanceled.isSet && _isCanceled.get

  // `ZipException` is an `IOException` and is matched first, so it is never reported as a full
  // device. For example, an `IOException` whose message is "No Space Left On Device" is
  // lowercased, matches, and yields `UsbDeviceFull`. Fatal throwables fall through to the last
  // case.
  protected [this] final def reason(ex: Throwable): Progress.Reason = ex match {
    case _ : IllegalStateException | _ : UnsupportedOperationException | _: NoSuchElementException | _: IndexOutOfBoundsException | _: NumberFormatException | _: IllegalArgumentException => ExportProgress.ProgrammersMistake
    case ex: ZipException => Reason.Unknown
    case ex if ex.isInstanceOf[AskTimeoutException] || ex.isInstanceOf[TimeoutException] => ExportProgress.ExportDataQueryTimeout
    case ex: IOException if Option(ex.getMessage).exists(_.toLowerCase.contains("no space left on device")) => ExportProgress.UsbDeviceFull
    case ex: IOException => Reason.Unknown
    case NonFatal(ex) => Reason.Unknown
    case _ => ExportProgress.ProgrammersMistake
  }

  private[this] def onCompleteSuccess(exportFiles: Seq[File], overallUnits: Long): Unit = {
    _isCanceled.synchronized {
      if (isCanceled) {
        deleteFiles(exportFiles :+ tempFolder:_*)
        exportProgressListener ! Canceled(`exportItem`)
      }
      else {
        _exportedFiles.put(exportFiles)
        deleteFiles(tempFolder)
        exportProgressListener ! Success(exportItem, overallUnits)
      }
    }
  }

  /**
   * Deletes the partial files and the temp folder before recording them, so the later `cleanup`
   * finds nothing left to delete.
   */
  private[this] def onCompleteFailure(exportFiles: Seq[File], overallUnits: Long, ex: Throwable): Unit = {
    logger.error(s"Export failed for files:")
    exportFiles.foreach(file => logger.error(s"   ==== ${file.getAbsolutePath}"))
    logger.error("", ex)
    deleteFiles(exportFiles :+ tempFolder:_*)
    _exportedFiles.put(exportFiles)
    if (isCanceled) {
      exportProgressListener ! Canceled(exportItem)
    }
    else {
      exportProgressListener ! Failed(exportItem, overallUnits, reason(ex))
    }
    cleanup()
  }

  /**
   * For writers that produce several files: the value inside the `Try` is ignored, and
   * `exportFiles` is what gets recorded or deleted.
   */
  protected[this] def onCompleteSeq(exportFiles: Seq[File], overallUnits: Long): PartialFunction[Try[Seq[File]], Unit] = {
    case scala.util.Success(_) => onCompleteSuccess(exportFiles, overallUnits)
    case Failure(ex) => onCompleteFailure(exportFiles, overallUnits, ex)
  }

  protected[this] def onComplete(exportFile: File, overallUnits: Long): PartialFunction[Try[Unit], Unit] = {
    case scala.util.Success(_) => onCompleteSuccess(Seq(exportFile), overallUnits)
    case Failure(ex) => onCompleteFailure(Seq(exportFile), overallUnits, ex)
  }

  /**
   * Missing files are skipped. An `IOException` is only logged, so one failed delete does not stop
   * the rest.
   */
  protected[this] def deleteFiles(files: File*): Unit = files.foreach { file =>
    try if (file.exists) deleteRecursively(file) catch {
      case ex: IOException => logger.debug(s"Unable to delete $file", ex)
    }
  }
}
