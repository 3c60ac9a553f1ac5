package com.renvaro.controller.utils.akka

import akka.event.{ Logging, LoggingAdapter }
import com.renvaro.controller.utils.logging.Logger

/**
 * Akka-based Implementation of the [[Logger]] Trait.
 *
 * NOTE the custom msg + "{}" + throwable handling: the throwable is passed as template argument to the akka
 * LoggingAdapter, filling the place holder "{}" that is appended to the message.
 */
final class AkkaLogger(private val underlying: LoggingAdapter) extends AnyVal with Logger {

  /**
   * Akka has no trace level, so trace is logged at debug.
   */
  override def trace(msg: ⇒ String, t: Throwable): Unit = debug(msg, t)

  override def trace(msg: ⇒ String): Unit = debug(msg)

  override def isTraceEnabled: Boolean = isDebugEnabled

  /**
   * The level is checked first, so the by-name msg is only built when it will be logged.
   */
  override def debug(msg: ⇒ String, t: Throwable): Unit = if (isDebugEnabled) underlying.debug(msg + " {}", t)

  override def debug(msg: ⇒ String): Unit = if (isDebugEnabled) underlying.debug(msg)

  override def isDebugEnabled: Boolean = underlying.isDebugEnabled

  override def info(msg: ⇒ String, t: Throwable): Unit = if (isInfoEnabled) underlying.info(msg + " {}", t)

  override def info(msg: ⇒ String): Unit = if (isInfoEnabled) underlying.info(msg)

  override def isInfoEnabled: Boolean = underlying.isInfoEnabled

  override def warn(msg: ⇒ String, t: Throwable): Unit = if (isWarnEnabled) underlying.warning(msg + " {}", t)

  override def warn(msg: ⇒ String): Unit = if (isWarnEnabled) underlying.warning(msg)

  override def isWarnEnabled: Boolean = underlying.isWarningEnabled

  /**
   * t is passed both as the cause, so Akka records the throwable, and as the template argument for
   * "{}".
   */
  override def error(msg: ⇒ String, t: Throwable): Unit = if (isErrorEnabled) underlying.error(t, msg + " {}", t)

  override def error(msg: ⇒ String): Unit = if (isErrorEnabled) underlying.error(msg)

  override def isErrorEnabled: Boolean = underlying.isEnabled(Logging.ErrorLevel)

  override def name = "AkkaLogger"

}
