package com.valsavel.controller.common.systeminformation

import com.renvaro.controller.common.informationmodel.auth.SubjectId
import com.renvaro.controller.common.informationmodel.symbollists.Quality
import com.renvaro.controller.common.informationmodel.variables.{ValueType, VariableValue}
import com.renvaro.controller.utils.logging.Logger

import scala.io.Source
import scala.util.{Failure, Success, Try}

/**
 * Reads the one-value text files the device exposes (EEPROM, sysfs) and the line-based /proc files.
 */
private[systeminformation] object Utils {

  /**
   * The trimmed content of the file parsed by parse; None (logged) when the file cannot be read or parsed.
   */
  def optDeviceInfo[T](file: String, parse: String => T)(implicit logger: Logger): Option[T] =
    Try(withSource(file)(_.mkString.trim)).map(parse) match {
      case Success(value) => Some(value)
      case Failure(ex) =>
        logger.warn(s"Unable to read device information from $file: $ex")
        None
    }

  def optDeviceInfo(file: String)(implicit logger: Logger): Option[String] = optDeviceInfo(file, identity[String])

  /**
   * The value of the file, or the value type's default with bad quality when it cannot be read.
   */
  def deviceInfoOrDefault[T](file: String, vt: ValueType[T], parse: String => T)(implicit logger: Logger, subjectId: SubjectId): VariableValue[T] =
    optDeviceInfo(file, parse).fold(VariableValue(vt.default, quality = Quality.Bad)(vt, subjectId))(VariableValue(_)(vt, subjectId))

  def deviceInfoOrDefault[T](file: String, vt: ValueType[T])(implicit logger: Logger, subjectId: SubjectId): VariableValue[T] =
    deviceInfoOrDefault(file, vt, (s: String) => s.asInstanceOf[T])

  /**
   * At most the first n lines of the file; empty when it cannot be read.
   */
  def readLines(file: String, n: Int): Seq[String] =
    Try(withSource(file)(_.getLines().take(n).toList)).getOrElse(Nil)

  private[this] def withSource[A](file: String)(f: Source => A): A = {
    val source = Source.fromFile(file, "UTF-8")
    try f(source) finally source.close()
  }
}
