/*
 * Describes one exported file and builds its file name from product, device, serial, a formatted
 * timestamp and an optional content-type suffix, putting placeholder text in place of a missing
 * product or device name.
 */
package com.renvaro.controller.common.export.service

import com.renvaro.controller.common.informationmodel.structure.{CanonicalPath, Path}
import com.renvaro.controller.utils.io.FileUtils

import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

import com.renvaro.controller.common.export

/**
 * The timestamp default is evaluated at each construction, and copy keeps the existing timestamp
 * unless one is passed.
 */
final case class ExportMetaData(
                                 productNameOpt: Option[String],
                                 deviceNameOpt: Option[String],
                                 vendorOpt: Option[String],
                                 serial: String,
                                 contentTypeSuffixOpt: Option[String],
                                 extension: String,
                                 devicePath : CanonicalPath = Path.empty,
                                 softwareRevisionOpt: Option[String] = None,
                                 timestamp: DateTime = DateTime.now) {

  def fileName: String = {
    val productName = productNameOpt.getOrElse("unknown product")
    val devName = deviceNameOpt.getOrElse("unknown device")
    // A present suffix gets a leading space so it follows the timestamp, e.g. Some("log") gives
    // "... log.csv"; None adds nothing.
    val suffix = contentTypeSuffixOpt.map(" " + _).getOrElse("")
    val formattedTimeStamp = DateTimeFormat.forPattern(export.service.FileNameISOTimeStampFormat).print(timestamp)
    FileUtils.removeSuperfluousSpaces(s"$productName $devName $serial $formattedTimeStamp$suffix.$extension")
  }
}
