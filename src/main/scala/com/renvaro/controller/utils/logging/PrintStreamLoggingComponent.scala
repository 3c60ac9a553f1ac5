package com.renvaro.controller.utils.logging

import java.io.PrintStream

/**
 * This logging component enables basic logging to any PrintStream.
 * One use case is to create a ByteArrayOutputStream, create a PrintStream using
 * this OutputStream, and do example logging to test some functionality.
 */
trait PrintStreamLoggingComponent extends LoggingComponent {
  /**
   * A factory for creating a PrintStreamLogger instance for logging.
   * The requested logger name is not used.
   *
   * @param printStream The PrintStream where the logger shall log into.
   */
  class PrintStreamLoggerFactory(printStream: PrintStream) extends LoggerFactory {
    /**
     * Each call creates a new logger, but all of them write to the same shared stream.
     */
    def apply(name: String): Logger = new PrintStreamLogger(printStream)
  }
}

/**
 * This logging component provides a logger factory whose loggers log
 * their output to the System.out PrintStream.
 */
trait SystemOutLoggingComponent extends PrintStreamLoggingComponent {
  /**
   * Declared implicit so classes taking an implicit LoggerFactory pick up System.out logging from
   * this mix-in.
   */
  implicit val loggerFactory: LoggerFactory = new PrintStreamLoggerFactory(System.out)
}
