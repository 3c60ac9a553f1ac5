package com.renvaro.controller.utils
package performance

import java.util.concurrent.ConcurrentLinkedQueue

import com.renvaro.controller.utils.logging.{Logger, PrintStreamLogger}

import scala.concurrent.duration._

/**
  * Watch out!
  * This implementation uses a ConcurrentLinkedQueue for collecting measurements.
  */
object Benchmark {
  /**
   * Fixed on first use of the object; measurements are nanoseconds since then.
   */
  private[this] val start = System.nanoTime()

  //FIXME: Clear Queue when necessary to reduce memory footprint or switch off in production.
  private[this] val measurements = new ConcurrentLinkedQueue[(String, Long)]()

  def addMeasurement(message: String)(implicit logger: Option[Logger] = None): Unit = {
    val newTime = System.nanoTime()
    measurements add ("[" + Thread.currentThread.getName + "] :: " + message, newTime - start)
    logger.foreach(_.info(s"[${Thread.currentThread.getName}] :: $message"))
  }

  def logMeasurements(logger: Logger = new PrintStreamLogger(System.out)): Unit = {
    logger.info("\n*** BENCHMARK *** : START *********")
    // Polling drains the queue, so each entry is logged once.
    while(!measurements.isEmpty) {
      val (message, sum) = measurements.poll()
      // Conversion truncates, e.g. 1,999,999 ns logs as 1 ms.
      logger.info(s"*** BENCHMARK *** ${sum.nanos.toMillis}\t** [" + message + "]")
    }
    logger.info("*** BENCHMARK *** : END *********\n")
  }
}
