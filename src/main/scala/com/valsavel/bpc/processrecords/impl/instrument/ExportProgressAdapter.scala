/*
 * Turns export progress events into log lines and a result: success completes the promise with the
 * target file, failure or cancellation fails it with an IOException, and success or failure stops
 * the actor.
 */
package com.valsavel.bpc.processrecords.impl.instrument

import java.io.{File, IOException}

import akka.actor.{Actor, Props}
import com.renvaro.controller.utils.akka.AkkaLogging
import com.renvaro.controller.utils.progress.Progress

import scala.concurrent.Promise
import scala.util.{Failure, Success}

object ExportProgressAdapter {

  /**
   * The default promise is never handed back, so a caller who wants the outcome must pass its own.
   */
  def props(targetPath: File, completionPromise: Promise[File] = Promise()): Props = Props(new ExportProgressAdapter(targetPath, completionPromise))
}

final class ExportProgressAdapter(targetPath: File, completionPromise: Promise[File]) extends Actor with AkkaLogging {

  override def receive: Receive = receiveProgress(0)

  /**
   * The parameter is the last logged percentage, carried between messages through context.become.
   */
  private[this] def receiveProgress(lastLoggedProgressValue: Int): Receive = {
    case _: Progress.Detail.Success[_] =>
      logger.info(s"Export to ${targetPath.getAbsolutePath} successful.")
      // tryComplete leaves an already completed promise alone instead of throwing.
      completionPromise.tryComplete(Success(targetPath))
      context.stop(self)

    case Progress.Detail.Failed(identifier, _, reason) =>
      logger.error(s"Unable to export for $identifier due to $reason")
      completionPromise.tryComplete(Failure(new IOException(s"Writing histories to $targetPath failed with $reason")))
      context.stop(self)

    case _: Progress.Detail.Canceled[_] =>
      logger.info(s"Export to ${targetPath.getAbsolutePath} has been canceled.")
      completionPromise.tryComplete(Failure(new IOException(s"History export to $targetPath was canceled.")))

    case _: Progress.Detail.Indeterminate[_] =>
      logger.debug(s"Export to ${targetPath.getAbsolutePath} is in progress.")

    // log only on new multiples of ten
    case updating: Progress.Detail.Updating[_] if updating.value != lastLoggedProgressValue && updating.value % 10 == 0 =>
      // For example, 30 is logged and remembered, so a repeated 30 or a 35 drops to the silent
      // case below.
      val progressValue = updating.value
      logger.info(s"Export to ${targetPath.getAbsolutePath} at $progressValue ")
      context.become(receiveProgress(progressValue))

    // Other updates are handled and dropped without logging.
    case _: Progress.Detail.Updating[_] =>

  }

}
