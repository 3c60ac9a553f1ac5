/*
 * Gives typed paths to the pH sensor's calibration values and to its control and hardware
 * extensions, all resolved against the inherited basePath through PHSensorIMAccess for the
 * position. The companion's FromPath extractor turns a path back into PHPaths and accepts only
 * universal sensor index 1.
 */
package com.valsavel.bpc.sensor.api.paths

import com.renvaro.controller.common.informationmodel.binding.TypedPath
import com.renvaro.controller.common.informationmodel.structure.{*::, Path}
import com.renvaro.controller.utils.performance.Maybe
import com.valsavel.bpc.realm.Position
import com.valsavel.bpc.sensor.api.access.phsensor.PHSensorIMAccess
import com.valsavel.bpc.symbollists.PHCalibration

case class PHPaths(position: Position, universalSensorIndex: Int)
    extends UniversalSensorPaths(position, universalSensorIndex) {

  import com.renvaro.controller.common.informationmodel.imaccess.IMAccessV2.InjectableDomain._

  lazy val imAccess = PHSensorIMAccess.forMsp(position)

  /**
   * This is a strict val that reads imAccess, so the lazy imAccess is built during construction
   * anyway.
   */
  private[this] val imCalibration = imAccess.Extensions.Sensor.Extensions.Calibration

  val CalState: TypedPath[PHCalibration.State.Symbol] = imCalibration.CalState.typedPath(basePath)
  val InProcessReferenceValue: TypedPath[Double] =
    imCalibration.InProcessReferenceValue.typedPath(basePath)
  val TemperaturePV: TypedPath[Double] = imCalibration.TemperaturePV.typedPath(basePath)
  val CalTPV2: TypedPath[Double] = imCalibration.CalTPV2.typedPath(basePath)

  override def controlFunctionPath: Path =
    imAccess.Extensions.Sensor.path(basePath)

  override def hardwarePath: Path =
    imAccess.Extensions.Hardware.path(basePath)

}

object PHPaths {

  val universalSensorIndex = 1

  object FromPath {

    def unapply(path: Path): Maybe[PHPaths] = {
      SensorPaths.trimTillSensorElem(path) match {
        // The backticks compare the index against the constant 1 rather than binding a new name,
        // so only a path under universal sensor 1 matches here.
        case SensorPaths.Prefix(position) *:: SensorPaths.UniversalSensorElem(`universalSensorIndex`) =>
          Maybe(PHPaths(position, universalSensorIndex))
        // Any other index with a valid prefix throws instead of returning Maybe.Nothing; for
        // example, universal sensor 2 raises an IllegalArgumentException.
        case SensorPaths.Prefix(position) *:: SensorPaths.UniversalSensorElem(usi) =>
          throw new IllegalArgumentException(s"Universal sensor $usi is currently not supported")
        case _ => Maybe.Nothing
      }
    }

  }

}
