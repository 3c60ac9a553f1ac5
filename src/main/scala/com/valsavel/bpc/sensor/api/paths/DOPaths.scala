/*
 * Gives typed paths to a DO sensor's settings and calibration values at a given position, and
 * recognises such sensors from a raw path. The case class resolves each path against basePath
 * through the DO sensor's access object. The FromPath extractor turns a path back into a DOPaths
 * only when its universal sensor index equals the DO index.
 */
package com.valsavel.bpc.sensor.api.paths

import com.renvaro.controller.common.informationmodel.binding.TypedPath
import com.renvaro.controller.common.informationmodel.imaccess.IMAccessV2.InjectableDomain.unwrap
import com.renvaro.controller.common.informationmodel.structure.{Path, `*::`}
import com.renvaro.controller.utils.performance.Maybe
import com.valsavel.bpc.realm.Position
import com.valsavel.bpc.sensor.api.access.dosensor.DOSensorIMAccess
import com.valsavel.bpc.symbollists.{DOCalibration, DOSensorManufacturer}

case class DOPaths(position : Position, universalSensorIndex : Int) extends UniversalSensorPaths(position, universalSensorIndex) {

  lazy val imAccess = DOSensorIMAccess.forMSP(position)

  override def controlFunctionPath: Path = imAccess.Extensions.Sensor.path(basePath)
  override def hardwarePath: Path = imAccess.Extensions.Hardware.path(basePath)

  // Private shortcut for access to control function extension on the next level
  private[this] val imAccessSensorExt = imAccess.Extensions.Sensor.Extensions

  /**
   * AnalogManufacturer is read from the general section. The remaining paths sit under the Sensor
   * control-function extension.
   */
  val AnalogManufacturer   : TypedPath[DOSensorManufacturer.Symbol] = imAccess.General.AnalogManufacturer.typedPath(basePath)
  val CalCmd                      : TypedPath[DOCalibration.Cmd.Symbol] = imAccessSensorExt.Calibration.CalCmd.typedPath(basePath)
  val CalState                    : TypedPath[DOCalibration.State.Symbol] = imAccessSensorExt.Calibration.CalState.typedPath(basePath)
  val TemperatureCompensationCoefficient      : TypedPath[Double] = imAccessSensorExt.Sensor.TemperatureCompensationCoeff.typedPath(basePath)
  val CalibrationTemperaturePV    : TypedPath[Double]  = imAccessSensorExt.Calibration.TemperaturePV.typedPath(basePath)
  val AgitationPV                 : TypedPath[Double]  = imAccessSensorExt.Calibration.AgitationPV.typedPath(basePath)
  val XO2PV                       : TypedPath[Double]  = imAccessSensorExt.Calibration.XO2PV.typedPath(basePath)
  val MixerFlowRate               : TypedPath[Double]  = imAccessSensorExt.Calibration.MixerFlowRatePV.typedPath(basePath)
}

object DOPaths {

  /**
   * This is the only universal sensor index that FromPath accepts as a DO sensor.
   */
  val universalSensorIndex = DOSensorIMAccess.universalSensorIndex

  object FromPath {
    /**
     * The path is first trimmed to its sensor element. A universal sensor with the DO index yields
     * a DOPaths, any other universal index throws IllegalArgumentException, and a path of another
     * shape gives Maybe.Nothing.
     */
    def unapply(path : Path) : Maybe[DOPaths] = {

      SensorPaths.trimTillSensorElem(path) match {
        // The backticks compare against the object's universalSensorIndex instead of binding a new
        // variable, so this case matches only that index.
        case SensorPaths.Prefix(position)`*::`SensorPaths.UniversalSensorElem(`universalSensorIndex`) => Maybe(DOPaths(position, universalSensorIndex))
        case SensorPaths.Prefix(position)`*::`SensorPaths.UniversalSensorElem(index) => throw new IllegalArgumentException(s"Universal sensor $index is currently not supported")
        case _ => Maybe.Nothing
      }
    }
  }
}
