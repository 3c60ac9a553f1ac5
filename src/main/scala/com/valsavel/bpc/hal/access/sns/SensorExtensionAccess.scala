/*
 * Describes how a technology-specific sensor channel appears in the information model. The domain
 * pairs the sensor extension pattern with a list of children. Each child binds an element
 * identifier, a Monocle lens onto one field of Sensor, and an access definition giving its
 * description, history and value limits. The sensor technology decides which children appear,
 * which value configurations the raw and process values get, and which calibration subdomain is
 * built. Each child is built by a def, so every call yields fresh definitions.
 */
package com.valsavel.bpc.hal.access.sns

import com.renvaro.controller.common.informationmodel.{EngineeringUnit, ValueConfig}
import com.renvaro.controller.common.informationmodel.constants.FunctionSubElements
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Domain
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.symbollists.Availability
import com.renvaro.controller.common.informationmodel.variables.ValueType.{DoubleValueType, DurationValueType}
import com.renvaro.controller.common.informationmodel.variables.{SymbolList, VariableValue, WithHistory, WithoutHistory}
import com.renvaro.controller.utils.constraint.ValueRange
import com.renvaro.controller.utils.time.{DurationIsNumeric, JodaConvertibleDuration}
import com.valsavel.bpc.hal.access.ValueAccess
import com.valsavel.bpc.hal.access.ValueAccess.ValueAccessOps
import com.valsavel.bpc.hal.access.ExtensionAccess
import com.valsavel.bpc.hal.api.common.elements.CalibrationElements
import com.valsavel.bpc.hal.api.elements.CommonElements
import com.valsavel.bpc.hal.api.patterntypes.HalExtensionPatterns
import com.valsavel.bpc.hal.components.sns.UniversalSensor.Sensor.SensorCalibration
import com.valsavel.bpc.hal.components.sns.UniversalSensor.Sensor
import com.valsavel.bpc.sensor.api.elements.SensorElements
import com.valsavel.bpc.symbollists.SensorTechnology
import monocle.macros.GenLens
import org.joda.time.Duration

import scala.concurrent.duration.DurationInt

object SensorExtensionAccess {

  /**
   * The technology is passed to Children.all unchanged, so an Unknown sensor gets a domain with no
   * children; internalPath only feeds the internal link child.
   */
  def domain(sensorTechnology: SymbolList#Symbol, internalPath: Path): Domain[Sensor] =
    Domain[Sensor](
      HalExtensionPatterns.SensorExtensionPattern,
      "Internal representation of a technology specific sensor channel.",
      Children.all(sensorTechnology, internalPath))

  object Children {

    // NTC sensors have no temperature compensation value
    def all(sensorTechnology: SymbolList#Symbol, internalPath: Path): Seq[Domain.Child[Sensor, _]] = sensorTechnology match {
      // Unknown matches before any other case, so for it neither SensorConfiguration.byTech nor
      // SensorCalibrationAccess is consulted.
      case SensorTechnology.Unknown => Seq.empty
      // Same children in the same order as the default case, minus tCompPV.
      case SensorTechnology.TemperatureNTC => Seq(
        ExtensionAccess.internalLink(internalPath),
        available,
        pvRaw(sensorTechnology),
        pv(sensorTechnology),
        tf(sensorTechnology),
        calibration(sensorTechnology)
      )
      // Every technology other than Unknown and TemperatureNTC lands here and gets tCompPV between
      // tf and calibration.
      case _ => Seq(
        ExtensionAccess.internalLink(internalPath),
        available,
           pvRaw(sensorTechnology),
            pv(sensorTechnology),
            tf(sensorTechnology),
        tCompPV,
        calibration(sensorTechnology)
      )
    }

    /**
     * Unlike pv and pvRaw, availability keeps no history and its definition does not depend on the
     * technology.
     */
    def available = Domain.Child[Sensor, VariableValue[Availability.Symbol]](
      FunctionSubElements.AvailableElement,
      GenLens[Sensor](_.available),
      ValueAccess.calculated(
        description = "Indicates whether the sensor-system is available (connected and ready to use).",
        historyKind = WithoutHistory,
        immediatePersistence = false)(Availability.ValueType))

    /**
     * Raw and process values share the same calculated, history-keeping setup; they differ only in
     * element, lens and whether pvRawConfig or pvConfig is taken from the per-technology
     * configuration.
     */
    def pvRaw(sensorTechnology: SymbolList#Symbol) = Domain.Child[Sensor, VariableValue[Double]](
      CommonElements.PVRawElement,
      GenLens[Sensor](_.pvRaw),
      ValueAccess.calculated(
        description = "Actual raw process value.",
        historyKind = WithHistory,
        immediatePersistence = false)(DoubleValueType)
        .withValueConfig(SensorConfiguration.byTech(sensorTechnology).pvRawConfig))

    def pv(sensorTechnology: SymbolList#Symbol) = Domain.Child[Sensor, VariableValue[Double]](
      FunctionSubElements.PVElement,
      GenLens[Sensor](_.pv),
      ValueAccess.calculated(
        description = "Actual process value.",
        historyKind = WithHistory,
        immediatePersistence = false)(DoubleValueType)
          .withValueConfig(SensorConfiguration.byTech(sensorTechnology).pvConfig))

    /**
     * The filter constant is writeable and limited to 0 through 30 seconds. The bounds are written
     * as Scala durations and converted to Joda Duration to match VariableValue[Duration]. The
     * technology parameter is not read in the body.
     */
    def tf(sensorTechnology: SymbolList#Symbol) = Domain.Child[Sensor, VariableValue[Duration]](
      SensorElements.TfElement,
      GenLens[Sensor](_.tf),
      ValueAccess.writeable[Duration](
        "Low pass filter parameter in seconds.",
        true,
        WithoutHistory)(DurationValueType)
        .withRange(ValueRange(
          JodaConvertibleDuration(0 seconds).asJoda,
          JodaConvertibleDuration(30 seconds).asJoda))
        .withEU(EngineeringUnit("s")))

    /**
     * Writeable double in kelvin, kept without history and limited to -50.0 through 150.0. Its
     * ValueConfig is fixed here rather than taken from SensorConfiguration.
     */
    def tCompPV = Domain.Child[Sensor, VariableValue[Double]](
      SensorElements.TCompPVElement,
      GenLens[Sensor](_.tCompPV),
      ValueAccess.writeable[Double](
        "Actual temperature compensation value. The system automatically selects the appropriate source.",
        false,
        WithoutHistory)(DoubleValueType)
        .withValueConfig(ValueConfig(
          EngineeringUnit("K"),
          ValueRange(-50.0, 150.0),
          1)))

    /**
     * Calibration is a nested domain rather than a single variable; its structure comes from
     * SensorCalibrationAccess for the same technology.
     */
    def calibration(sensorTechnology: SymbolList#Symbol) = Domain.Child[Sensor, SensorCalibration](
      CalibrationElements.CalibrationElement,
      GenLens[Sensor](_.calibration),
      SensorCalibrationAccess.domain(sensorTechnology))
  }
}
