/*
 * Logger that discards all output and reports every level as disabled, so level-guarded logging is
 * skipped.
 */
package com.renvaro.controller.utils.logging

object NopLogger extends Logger {
  /**
   * Empty bodies never force the by-name msg, so no message string is ever built.
   */
  override def trace(msg: => String, t: Throwable): Unit = {}

  override def trace(msg: => String): Unit = {}

  override def isTraceEnabled: Boolean = false

  override def debug(msg: => String, t: Throwable): Unit = {}

  override def debug(msg: => String): Unit = {}

  override def isDebugEnabled: Boolean = false

  override def info(msg: => String, t: Throwable): Unit = {}

  override def info(msg: => String): Unit = {}

  override def isInfoEnabled: Boolean = false

  override def warn(msg: => String, t: Throwable): Unit = {}

  override def warn(msg: => String): Unit = {}

  override def isWarnEnabled: Boolean = false

  override def error(msg: => String, t: Throwable): Unit = {}

  override def error(msg: => String): Unit = {}

  override def isErrorEnabled: Boolean = false

  /**
   * Shared name for every use of this single instance.
   */
  override val name: String = "NOP"
}
