package com.renvaro.controller.utils.logging

object SubLogger {
  def apply(underlying: Logger, subName: String): SubLogger = new SubLogger(underlying, subName)
}

/**
 * Logger that ensures a message prefix. Use your factory to create the underlying logger, e.g.
 * <pre>
 * {{{class MyController(implicit factory: LoggerFactory) {
 *   private val logger = SubLogger(factory("MyTag"), "SubTag")
 *
 *   def enableDebugging() {
 *     logger.debug("Enabling log messages for debugging.")
 *     ...
 *   }
 * }}}</pre>
 *
 * This passes the following message to the underlying logger:
 * <pre>SubTag : Enabling log messages for debugging.</pre>
 *
 * This can be applied multiple times to achieve multiple subnames.
 *
 * @param underlying The underlying factory-created logger.
 * @param subName The submodule name.
 */
final class SubLogger(underlying: Logger, subName: String) extends Logger{

  /**
   * Nesting puts the innermost sub-name first: SubLogger(SubLogger(l, "A"), "B") logs "A : B :
   * msg".
   */
  private[this] def subMsg(msg: String) = subName + " : " + msg

  /**
   * The sub-name appears only in messages, never in the logger name.
   */
  def name = underlying.name

  def isErrorEnabled: Boolean = underlying.isErrorEnabled
  /**
   * subMsg(msg) is passed on by-name, so prefixing and evaluating msg only happen if the
   * underlying logger evaluates it.
   */
  def error(msg: => String): Unit = underlying.error(subMsg(msg))
  def error(msg: => String, t: Throwable): Unit = underlying.error(subMsg(msg), t)

  def isWarnEnabled: Boolean = underlying.isWarnEnabled
  def warn(msg: => String): Unit = underlying.warn(subMsg(msg))
  def warn(msg: => String, t: Throwable): Unit = underlying.warn(subMsg(msg), t)

  def isInfoEnabled: Boolean = underlying.isInfoEnabled
  def info(msg: => String): Unit = underlying.info(subMsg(msg))
  def info(msg: => String, t: Throwable): Unit = underlying.info(subMsg(msg), t)

  def isDebugEnabled: Boolean = underlying.isDebugEnabled
  def debug(msg: => String): Unit = underlying.debug(subMsg(msg))
  def debug(msg: => String, t: Throwable): Unit = underlying.debug(subMsg(msg), t)

  def isTraceEnabled: Boolean = underlying.isTraceEnabled
  def trace(msg: => String): Unit = underlying.trace(subMsg(msg))
  def trace(msg: => String, t: Throwable): Unit = underlying.trace(subMsg(msg), t)
}
