/*
 * Drives an export from the client side: an implementing class supplies the actor and the progress
 * callback, and the final methods start that actor, then start, cancel or stop the export by
 * sending it messages. The companion finds or creates a writable export directory and tries other
 * names when the default cannot be used.
 */
package com.renvaro.controller.common.export.client

import java.io.{File, IOException}

import akka.actor.{ActorRef, PoisonPill}
import com.renvaro.controller.common.export.api.ExportItem
import com.renvaro.controller.common.export.api.messages.request.StartExport
import com.renvaro.controller.common.export.api.messages.response.ExportProgress
import com.renvaro.controller.utils.io.FileUtils
import com.renvaro.controller.utils.logging.Logging

import scala.collection.immutable

trait ExportClient extends Logging {

  protected[this] def clientActor: ActorRef

  def onProgressUpdate(progress: ExportProgress): Unit

  protected[this] def startClientActor(): Unit

  /**
   * PoisonPill is queued like any other message, so the actor stops only after handling the
   * messages already in its mailbox.
   */
  final def stopClientActor(): Unit = {
    clientActor ! PoisonPill
  }

  final def startExport(exportTargetPath: File, items: immutable.Seq[ExportItem]) = {
    logger.debug(s"Starting export for export target path $exportTargetPath")
    // The actor is started before the message is sent, so StartExport goes to the reference
    // available after starting.
    startClientActor()
    clientActor ! StartExport(exportTargetPath, items)
  }

  /**
   * Cancel is only a message, so the actor decides how to abort the export and stays alive.
   */
  final def cancelExport(): Unit = {
    logger.debug(s"Cancel export by notify client actor $clientActor")
    clientActor ! ExportClient.Cancel
  }

}

object ExportClient {

  case object Cancel

  /**
    * export directory name
    */
  val ExportDirectoryName = "ExampleVendor"

  /**
    * Ensures, that an ExportDirectory (name: ExportDirectoryName suffixed optionally with an increment)
    * exists in parent and returns that directory.
    */
  @scala.annotation.tailrec
  def ensureExportDirectory(parent: File, candidateName: String = ExportDirectoryName): File = {
    val candidateDirectory = new File(parent, candidateName)

    // A writable existing directory is reused. A read-only directory or a plain file with that
    // name makes mkdir fail, and then the call recurses with
    // FileUtils.appendIncrementIndex(candidateName). It throws only when the parent is missing or
    // not writable.
    if (candidateDirectory.isDirectory && candidateDirectory.canWrite) candidateDirectory
    else if (candidateDirectory.mkdir()) candidateDirectory
    else if (!parent.isDirectory || !parent.canWrite) throw new IOException(s"Unable to find or create suitable export directory in ${parent.getAbsolutePath}")
    else ensureExportDirectory(parent, FileUtils.appendIncrementIndex(candidateName))
  }
}
