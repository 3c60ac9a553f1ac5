package com.valsavel.bpc.hal.access.sns

import com.renvaro.controller.common.informationmodel.ValueConfig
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
   * Builds the sensor extension domain. Which children it has depends only on the technology, as
   * Children.all shows.
   */
  def domain(sensorTechnology: SymbolList#Symbol, internalPath: Path): Domain[Sensor] =
    Domain(
      pattern = HalExtensionPatterns.SensorExtensionPattern,
      description = "Internal representation of a technology specific sensor channel.",
      children = Children.all(sensorTechnology, internalPath))

  object Children {

    // NTC sensors have no temperature compensation value
    def all(sensorTechnology: SymbolList#Symbol, internalPath: Path) = sensorTechnology match {
      // An unknown technology gets no children at all, not even the internal link, so its domain
      // exposes nothing.
      case SensorTechnology.Unknown => Seq.empty
      case SensorTechnology.TemperatureNTC => Seq(
        ExtensionAccess.internalLink(internalPath),
        available,
        pvRaw(sensorTechnology),
        pv(sensorTechnology),
        tf(sensorTechnology),
        calibration(sensorTechnology)
      )
      // Same children as NTC, with tCompPV added between tf and calibration.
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

    def available = Domain.Child[Sensor, VariableValue[SymbolList#Symbol]](
      symbol = FunctionSubElements.AvailableElement,
      lens = GenLens[Sensor](_.available),
      valueAccess = ValueAccess.calculated(
        description = "Indicates whether the sensor-system is available (connected and ready to use).",
        historyType = WithoutHistory,
        disableHistory = false,
        valueType = Availability.ValueType))

    /**
     * Display config comes from the technology, so two sensors of different technologies can
     * report pvRaw in different ranges and units.
     */
    def pvRaw(sensorTechnology: SymbolList#Symbol) = Domain.Child[Sensor, VariableValue[Double]](
      symbol = CommonElements.PVRawElement,
      lens = GenLens[Sensor](_.pvRaw),
      valueAccess = ValueAccess.calculated(
        description = "Actual raw process value.",
        historyType = WithHistory,
        disableHistory = false,
        valueType = DoubleValueType)
        .withValueConfig(SensorConfiguration.byTech(sensorTechnology).pvRawConfig))

    /**
     * Config is looked up separately from pvRaw, so pv and pvRaw of the same sensor may be
     * configured differently.
     */
    def pv(sensorTechnology: SymbolList#Symbol) = Domain.Child[Sensor, VariableValue[Double]](
      symbol = FunctionSubElements.PVElement,
      lens = GenLens[Sensor](_.pv),
      valueAccess = ValueAccess.calculated(
        description = "Actual process value.",
        historyType = WithHistory,
        disableHistory = false,
        valueType = DoubleValueType)
          .withValueConfig(SensorConfiguration.byTech(sensorTechnology).pvConfig))

    /**
     * tf may be set from 0 to 30 seconds. The bounds are built as Scala durations and turned into
     * Joda durations, since the value type is DurationValueType.
     */
    def tf(sensorTechnology: SymbolList#Symbol) = Domain.Child[Sensor, VariableValue[Duration]](
      symbol = SensorElements.TfElement,
      lens = GenLens[Sensor](_.tf),
      valueAccess = ValueAccess.writeable[Duration](
        "Low pass filter parameter in seconds.",
        true,
        WithoutHistory,
        DurationValueType)
        .withRange(ValueRange(
          JodaConvertibleDuration(0 seconds).asJoda,
          JodaConvertibleDuration(30 seconds).asJoda))
        .withEU("s"))

    /**
     * This takes no technology argument, so every sensor that has tCompPV shares the same range of
     * -50.0 to 150.0 K.
     */
    def tCompPV = Domain.Child[Sensor, VariableValue[Double]](
      symbol = SensorElements.TCompPVElement,
      lens = GenLens[Sensor](_.tCompPV),
      valueAccess = ValueAccess.writeable(
        "Actual temperature compensation value. The system automatically selects the appropriate source.",
        false,
        WithoutHistory,
        DoubleValueType)
        .withValueConfig(ValueConfig(
          "K",
          ValueRange(-50.0, 150.0),
          1)))

    /**
     * Calibration is a nested domain, and its own children also depend on the technology.
     */
    def calibration(sensorTechnology: SymbolList#Symbol) = Domain.Child[Sensor, SensorCalibration](
      symbol = CalibrationElements.CalibrationElement,
      lens = GenLens[Sensor](_.calibration),
      domain = SensorCalibrationAccess.domain(sensorTechnology))
  }
}
