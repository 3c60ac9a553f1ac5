package com.renvaro.controller.utils.logging

import java.io.PrintStream

/**
 * Logger that writes all output to a PrintStream. All levels are always enabled.
 *
 * For non-representable characters \\u[4 digits] is printed instead.
 * Note that this is not applied to the stack trace of an exception.
 *
 * @param stream The print stream that should receive the log output.
 */
class PrintStreamLogger(stream: PrintStream) extends Logger {

  /**
   * Every logger this class creates reports this fixed name, whatever name was requested from the
   * factory.
   */
  val name = "PrintStream"

  /**
   * The escaped message line is printed before the stack trace, so the trace follows its message
   * on the same stream.
   */
  private[this] def output(msg: String, t: Throwable): Unit = {
    output(msg)
    t.printStackTrace(stream)
  }

  private[this] def output(msg: String): Unit = {
    stream.println(RepresentabilityLogger.replaceNonRepresentableChars(msg))
  }

  /**
   * msg is by-name and is evaluated only inside the level check; every check here is constant
   * true, so it is always evaluated.
   */
  def trace(msg: => String, t: Throwable): Unit = if (isTraceEnabled) output(msg, t)
  def trace(msg: => String): Unit = if (isTraceEnabled) output(msg)
  def isTraceEnabled = true

  def debug(msg: => String, t: Throwable): Unit = if (isDebugEnabled) output(msg, t)
  def debug(msg: => String): Unit = if (isDebugEnabled) output(msg)
  def isDebugEnabled = true

  def info(msg: => String, t: Throwable): Unit = if (isInfoEnabled) output(msg, t)
  def info(msg: => String): Unit = if (isInfoEnabled) output(msg)
  def isInfoEnabled = true

  def warn(msg: => String, t: Throwable): Unit = if (isWarnEnabled) output(msg, t)
  def warn(msg: => String): Unit = if (isWarnEnabled) output(msg)
  def isWarnEnabled = true

  def error(msg: => String, t: Throwable): Unit = if (isErrorEnabled) output(msg, t)
  def error(msg: => String): Unit = if (isErrorEnabled) output(msg)
  def isErrorEnabled = true
}
