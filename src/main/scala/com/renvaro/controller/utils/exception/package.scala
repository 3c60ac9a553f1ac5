/*
 * Renders any Throwable's stack trace as text and captures the calling thread's current stack the
 * same way.
 */
package com.renvaro.controller.utils

import java.io.{ PrintWriter, StringWriter }

package object exception {

  final implicit class RichThrowable(private val throwable: Throwable) extends AnyVal {

    def stackTraceAsString: String = {
      val sw: StringWriter = new StringWriter
      val pw: PrintWriter = new PrintWriter(sw, true)
      throwable.printStackTrace(pw)
      sw.getBuffer.toString
    }
  }

  /**
   * The Throwable is never thrown; its trace records where this was called.
   */
  def stackTraceOfCurrentThread: String = new Throwable("Stack dump").stackTraceAsString

}
