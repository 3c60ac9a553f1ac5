/*
 * Exports a sqlite database to a CSV file by running the sqlite3 command-line tool once per batch
 * query and appending its stdout to the target. Callers drive it by calling nextBatch repeatedly.
 * The first call truncates the target and writes the header row. Each call after that pauses if
 * needed, runs one query through append and maps the resulting BatchStatus to an ExportProgress.
 * Once all queries succeed or any step fails, that final progress is stored and returned unchanged
 * by every later call.
 */
package com.renvaro.controller.common.export.service

import java.io.{BufferedReader, File, FileWriter, InputStreamReader}
import java.util.stream.Collectors._

import akka.actor.Scheduler
import com.renvaro.controller.common.histories.api.request.ExportProgress._
import com.renvaro.controller.common.histories.api.request.{ExportBatches, ExportProgress}
import com.renvaro.controller.utils.io.IOUtils._
import com.renvaro.controller.utils.logging.Logger
import com.renvaro.controller.utils.progress.Progress.ProcessedUnitCounter
import com.renvaro.controller.utils.types.ADT
import org.joda.time.Duration

import scala.concurrent.duration.FiniteDuration
import scala.concurrent.{ExecutionContext, SyncVar}
import scala.util.{Failure, Success, Try}

/**
  * Exports a sqlite database by issuing a series of queries against the database and appending the results to a file.
  * @param source Database to export
  * @param target File to append to
  * @param exportBatches Query producer
  * @param scheduler Scheduler to schedule batch timeouts
  * @param executable Sqlite3 executable name. Can be absolute to use to specific version or resolved from environment path.
  * @param minDurationBetweenBatches This thread will sleep if it gets the next batch too fast in order not to starve
  *                                  the sqlite history writing.
  */
class SqliteExporter(val source: File,
                     val target: File,
                     exportBatches: ExportBatches,
                     ec: ExecutionContext,
                     scheduler: Scheduler,
                     logger: Logger,
                     executable: String,
                     minDurationBetweenBatches: Duration) {
  import SqliteExporter._
  import SqliteExporter.BatchStatus._

  /**
   * Built once and appended to every error message by formatError.
   */
  private[this] val logInfo = s"Source: $source; Target: $target; Header: ${exportBatches.header}"
  /**
   * Counts only batches that finished with Done, so error reports show how many batches succeeded
   * before the failure.
   */
  private[this] var processedUnits: ProcessedUnitCounter = 0l

  private[this] var headerTried = false
  /**
   * Terminal result; once set, nextBatch returns it without running any more queries.
   */
  private[this] var completed: Option[ExportProgress] = None

  //Ensuring that the batching does not starve the Sqlite writing jobs
  private[this] var lastAttemptNanos: Long = System.nanoTime()
  private val NanosPerMillis = 1000000l
  /**
   * Converted to nanoseconds so it can be compared directly with System.nanoTime differences.
   */
  private val MinDurationBetweenBatches = minDurationBetweenBatches.getMillis * NanosPerMillis

  private def ensurePauseBetweenBatches(): Unit = {
    val nowNanos = System.nanoTime()
    // Example: with a 500 ms minimum and 120 ms since the last batch, remaining is 380,000,000 ns,
    // so the thread sleeps 380 ms.
    val remainingNanosToWait = MinDurationBetweenBatches - (nowNanos - lastAttemptNanos)
    if (remainingNanosToWait > 0) {
      // Integer division drops any sub-millisecond remainder, so a gap under 1 ms gives a
      // zero-length sleep.
      val sleepMillis = remainingNanosToWait / NanosPerMillis
      logger.debug(s"Next batch too early, sleeping for $sleepMillis ms to avoid starving the history persistence.")
      Thread.sleep(sleepMillis)
      logger.debug("Woke up after sleep to avoid starving the history persistence.")
    }
    // The timestamp is taken after any sleep, so the next gap is measured from when this batch
    // starts.
    lastAttemptNanos = System.nanoTime()
  }

  /**
   * Latches the given progress as the terminal state and also returns it, so callers can use it as
   * their result.
   */
  private[this] def newCompleted(detail: ExportProgress): ExportProgress = {
    val completedDetail = Option(detail)
    completed = completedDetail
    detail
  }

  private[this] def error(errText: String): ExportProgress = {
    logger.error(formatError(errText))
    newCompleted(Error(processedUnits, exportBatches.batchLength))
  }

  private[this] def error(errText: String, throwable: Throwable): ExportProgress = {
    logger.error(formatError(errText), throwable)
    newCompleted(Error(processedUnits, exportBatches.batchLength))
  }

  private[this] def formatError(errText: String): String = {
    s"$errText at batch $processedUnits of ${exportBatches.batchLength} in $logInfo"
  }

  /**
   * Runs before any batch: FileWriter without append mode truncates the target, so the header
   * becomes the first line and later batches are appended after it.
   */
  private[this] def writeHeader(): Unit = {
    //Do not try it each time when something fails with it
    headerTried = true
    val faultyHeaders = exportBatches.header.filter(_.contains(csvSeparator))
    val header = exportBatches.header.mkString(csvSeparator) + "\n"
    Try(withCloseable(new FileWriter(target))(_.write(header))) match {
      // A failed header write latches an Error, which nextBatch then returns before any query
      // runs.
      case Failure(ex) => error(s"Header writing error during export. Ex: $ex", ex)
      case Success(_) =>
    }
  }

  def nextBatch(): ExportProgress = {
    if (!headerTried) {
      writeHeader()
    }
    // Once the header has been tried, this also catches an Error recorded by writeHeader.
    completed.getOrElse {
      if (exportBatches.batchQueries.hasNext) {
        appendNextResult(exportBatches.batchQueries.next())
      }
      else newCompleted(AllBatchesDone(processedUnits))
    }
  }

  private def appendNextResult(query: String): ExportProgress = {
    ensurePauseBetweenBatches()
    val progress = append(ec, scheduler, executable)(source, target, query) match {
      case Done() =>
        processedUnits += 1l
        // Returns BatchDone while queries remain; the last success latches AllBatchesDone instead,
        // so the next call returns it without rechecking the iterator.
        if (exportBatches.batchQueries.hasNext) BatchDone(processedUnits, exportBatches.batchLength)
        else newCompleted(AllBatchesDone(processedUnits))
      case ExitError(exit, stderr) => error(s"Exit error during export. Exit: $exit; StdErr: $stderr")
      case TimeOut(waited, exit, stderr) => error(s"Timout during export. Waited: $waited; Exit: $exit; StdErr: $stderr")
      case ProcessLeak(waited, stderr) => error("Possible resource leak during sqlite export: sqlite3 process might have become zombie." +
        s"Waited: $waited; exit: (none); stderr: $stderr")
      case ProcessError(ex) => error(s"Process error during export. Ex: $ex", ex)
    }
    progress
  }

}

object SqliteExporter {

  import scala.concurrent.duration.{DurationInt, MILLISECONDS}

  val batchTimeout: FiniteDuration = 60.seconds
  /**
   * The wait bound is ten seconds longer than the kill timer, which gives a forcibly destroyed
   * process time to exit before it is reported as a ProcessLeak.
   */
  val processWaitTimeout: Duration = Duration.standardSeconds(batchTimeout.toSeconds + 10)
  val csvSeparator = ","
  val maxNumberOfErrorLines = 100

  object Sqlite {
    val Name = "sqlite3"
    val CsvMode = ".mode csv\n"
  }

  sealed trait BatchStatus extends ADT

  object BatchStatus extends Serializable {

    case class Done() extends BatchStatus

    case class TimeOut(waited: Duration, exit: Int, stderr: String) extends BatchStatus

    case class ProcessLeak(waited: Duration, stderr: String) extends BatchStatus

    case class ExitError(exitCode: Int, stdErr: String) extends BatchStatus

    case class ProcessError(ex: Throwable) extends BatchStatus

  }

  private def append(ec: ExecutionContext, scheduler: Scheduler, executable: String)
                    (source: File, target: File, batchArg: String): BatchStatus = {
    import BatchStatus._
    val exportBuilder = new ProcessBuilder(
      executable,
      source.getAbsolutePath,
      ".output /dev/null",
      "pragma busy_timeout = 10078",
      ".output",
      Sqlite.CsvMode,
      batchArg)
    // Appending keeps the header and the results of earlier batches in the target file.
    exportBuilder.redirectOutput(ProcessBuilder.Redirect.appendTo(target))
    Try(exportBuilder.start()) match {
      case Failure(ex) => ProcessError(ex)
      case Success(export) =>
        val killed = new SyncVar[Boolean]
        // If the process is still running after batchTimeout, it is destroyed and killed is set,
        // which marks the outcome as a timeout.
        val task = scheduler.scheduleOnce(batchTimeout) {
          export.destroyForcibly()
          killed.put(true)
          ()
        }(ec)
        val stderr = new BufferedReader(new InputStreamReader(export.getErrorStream()))
        // Reads stderr until the process closes it, keeping at most 100 lines and joining them
        // with no separator.
        val errorText = stderr.lines().limit(maxNumberOfErrorLines).collect(joining())
        val exitedOnTime = export.waitFor(processWaitTimeout.getMillis, MILLISECONDS)
        val exitOption: Option[Int] = if (exitedOnTime) Some(export.exitValue()) else None
        // Cancelled after the wait so a process that finished in time is not killed later.
        task.cancel()
        (exitOption, errorText.isEmpty, killed.isSet) match {
          // Success needs exit code 0, empty stderr and no kill; exit 0 with any stderr text falls
          // through to ExitError.
          case (Some(0), true, false) => Done()
          case (Some(exit), _, true) => TimeOut(Duration.standardSeconds(batchTimeout.toSeconds), exit, errorText)
          case (Some(exit), _, false) => ExitError(exit, errorText)
          // The process had not exited within processWaitTimeout, whether or not the kill timer
          // fired.
          case (None, _, _) => ProcessLeak(processWaitTimeout, errorText)
        }
    }
  }
}
