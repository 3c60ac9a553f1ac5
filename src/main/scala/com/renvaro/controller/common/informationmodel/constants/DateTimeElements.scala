/*
 * Date and time child names as ChildReference constants, one shared value per name, covering clock
 * time, local time, UTC offset, the automatic setting with its NTP server, uptime and time zone.
 */
package com.renvaro.controller.common.informationmodel.constants

import com.renvaro.controller.common.informationmodel.structure.ChildReference

/**
 * Date time specific components
 */
object DateTimeElements {

  val TimeElement = ChildReference("Time")
  val CurrentOffsetUTCElement = ChildReference("CurrentOffsetUTC")
  val AutomaticElement = ChildReference("Automatic")
  val NTPServerElement = ChildReference("NTPServer")
  val UpTimeElement = ChildReference("UpTime")
  val LocalTimeElement = ChildReference("LocalTime")
  val DateTimeElement = ChildReference("DateTime")
  val TimeZoneElement = ChildReference("TimeZone")

}
