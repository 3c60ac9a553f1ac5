/*
 * Sets the system clock from epoch milliseconds by formatting them as a UTC string and running
 * sudo date, then runs sudo hwclock -w only if that succeeded; errors are logged, not thrown.
 */
package com.valsavel.bpc.settings

import com.renvaro.controller.utils.logging.Logger
import org.joda.time.format.DateTimeFormat
import org.joda.time.{DateTime, DateTimeZone}

import scala.sys.process._
import scala.util.{Failure, Success, Try}

object ManualTime {

  def setSystemTime(utcTime: Long, logger: Logger): Unit ={
    val utc: DateTime = new DateTime(utcTime, DateTimeZone.UTC)
    // For example, 0 ms formats as 1970-01-01 00:00:00.
    val formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")
    val utcTimeString = utc.toString(formatter)
    setTime(utcTimeString, logger)

  }

  private[this] def setTime(time: String, logger: Logger): Unit ={
    Try {
      // `!!` throws on a nonzero exit code, so both a failed command and a launch
      // failure are logged.
      Seq("sudo", "date", "--set", time).!!
    } match {
      case Failure(e) => logger.error(s"Failed setting system time", e)
      case Success(_) => {
        Try {
          // `!` returns the exit code instead of throwing, so only a launch failure reaches the
          // Failure case.
          Seq("sudo", "hwclock", "-w").!
        } match {
          case Success(_) =>
          case Failure(e) => logger.error(s"failed updateing the hwclock", e)
        }
      }
    }

  }

}
