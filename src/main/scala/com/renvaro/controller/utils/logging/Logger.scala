package com.renvaro.controller.utils.logging

/**
 * Logger interface

 * Clone of the slf4j.Logger interface without the Marker methods while providing Scala by-name parameters to avoid
 * message construction when the log level is not enabled
 */
trait Logger extends Any {

  /**
   * Return the name of this <code>Logger</code> instance.
   * @return name of this logger instance
   */
  def name: String

  /**
   * Is the logger instance enabled for the ERROR level?
   *
   * @return True if this Logger is enabled for the ERROR level,
   *         false otherwise.
   */
  def isErrorEnabled: Boolean

  /**
   * Log a message at the ERROR level.
   *
   * @param msg the message string to be logged
   */
  def error(msg: => String): Unit

  /**
   * Log an exception (throwable) at the ERROR level with an
   * accompanying message.
   *
   * @param msg the message accompanying the exception
   * @param t   the exception (throwable) to log
   */
  def error(msg: => String, t: Throwable): Unit

  /**
   * Is the logger instance enabled for the WARN level?
   *
   * @return True if this Logger is enabled for the WARN level,
   *         false otherwise.
   */
  def isWarnEnabled: Boolean

  /**
   * Log a message at the WARN level.
   *
   * @param msg the message string to be logged
   */
  def warn(msg: => String): Unit

  /**
   * Log an exception (throwable) at the WARN level with an
   * accompanying message.
   *
   * @param msg the message accompanying the exception
   * @param t   the exception (throwable) to log
   */
  def warn(msg: => String, t: Throwable): Unit

  /**
   * Is the logger instance enabled for the INFO level?
   *
   * @return True if this Logger is enabled for the INFO level,
   *         false otherwise.
   */
  def isInfoEnabled: Boolean

  /**
   * Log a message at the INFO level.
   *
   * @param msg the message string to be logged
   */
  def info(msg: => String): Unit

  /**
   * Log an exception (throwable) at the INFO level with an
   * accompanying message.
   *
   * @param msg the message accompanying the exception
   * @param t   the exception (throwable) to log
   */
  def info(msg: => String, t: Throwable): Unit

  /**
   * Is the logger instance enabled for the DEBUG level?
   *
   * @return True if this Logger is enabled for the DEBUG level,
   *         false otherwise.
   */
  def isDebugEnabled: Boolean

  /**
   * Log a message at the DEBUG level.
   *
   * @param msg the message string to be logged
   */
  def debug(msg: => String): Unit

  /**
   * Log an exception (throwable) at the DEBUG level with an
   * accompanying message.
   *
   * @param msg the message accompanying the exception
   * @param t   the exception (throwable) to log
   */
  def debug(msg: => String, t: Throwable): Unit

  /**
   * Is the logger instance enabled for the TRACE level?
   *
   * @return True if this Logger is enabled for the TRACE level,
   *         false otherwise.
   */
  def isTraceEnabled: Boolean

  /**
   * Log a message at the TRACE level.
   *
   * @param msg the message string to be logged
   */
  def trace(msg: => String): Unit

  /**
   * Log an exception (throwable) at the TRACE level with an
   * accompanying message.
   *
   * @param msg the message accompanying the exception
   * @param t   the exception (throwable) to log
   */
  def trace(msg: => String, t: Throwable): Unit
}

/**
 * Looked up by class name at runtime, so an implementation can be dropped onto the classpath
 * without a compile-time dependency.
 */
object Logger {
  /**
   * The required name is this package's LoggerFactory name with "Implementation" appended; the
   * class needs a public no-arg constructor.
   */
  val FactoryClassName: String = classOf[LoggerFactory].getName + "Implementation"

  /**
   * Lazy, so the reflective lookup runs once, on the first logger request.
   */
  private[this] lazy val logFactory: LoggerFactory = {
    try {
      val f = Class.forName(FactoryClassName).newInstance().asInstanceOf[LoggerFactory]
      if(f == null) {
        NopLoggerFactory
      } else {
        f
      }
    } catch {
      // A missing class, a failed construction or a wrong type all fall back to no-op logging
      // rather than failing the caller.
      case e:Exception => NopLoggerFactory
    }
  }

  /**
   * Both overloads go through the same factory chosen on first use.
   */
  def apply(clazz: Class[_]): Logger = logFactory(clazz)

  def apply(name: String): Logger = logFactory(name)
}
