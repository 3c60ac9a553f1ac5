package com.renvaro.controller.utils.io

import com.renvaro.controller.utils.logging.Logging

import scala.sys.process._

/** A convenience trait to offer the ability to call other executables.
  *
  * This avoid duplication of the same parameters which are not usually changed.
  *
  * The output is redirected as follows:
  * stdout -> trace
  * stderr -> error
  */
trait ProcessSupport {
  // Requires Logging so `logger` is available for the default process logger.
  this: Logging =>

  /** Routes the output of the process:
    * stdout -> trace
    * stderr -> error
    */
  private[this] val DefaultProcessLogger = ProcessLogger(logger.trace(_), logger.error(_))

  /** Executes `command`.
    *
    * @param command The command to execute
    * @param arguments The arguments to pass to the command
    * @param procLogger Receives the output of the process
    */
  protected[this] def executeProcessCommand(command: String,
                                            arguments: Seq[String],
                                            procLogger: ProcessLogger = DefaultProcessLogger): Unit = {
    // The arguments are passed as separate tokens without a shell, so they are neither split on
    // spaces nor shell-expanded.
    val process: ProcessBuilder = Process(command, arguments)
    process.lineStream(procLogger).foreach(line => procLogger.out(line))
  }
}
