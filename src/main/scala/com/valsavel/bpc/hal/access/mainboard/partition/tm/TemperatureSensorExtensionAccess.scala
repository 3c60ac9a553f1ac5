/*
 * Describes, for an information model, how a temperature sensor extension is exposed as a tree of
 * named entries. Each entry is a Child that pairs an element key with a monocle lens into the
 * sensor record and with a value definition or nested Domain. Value definitions carry a
 * description, a history kind, a persistence flag, and, for numbers, a unit, range and fractional
 * digits. The entry point is domain, which takes its children from Children.all. Calibration data
 * nests two levels: calibration holds the command, state, parameter and reference entries plus
 * lastCalibration, which in turn holds only a timestamp.
 */
package com.valsavel.bpc.hal.access.mainboard.partition.tm

import com.renvaro.controller.common.informationmodel.EngineeringUnit
import com.renvaro.controller.common.informationmodel.constants.FunctionSubElements
import com.renvaro.controller.common.informationmodel.constants.BaseElements.ItemNameElement
import com.renvaro.controller.common.informationmodel.constants.device.CommonInternalElements
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Domain
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Domain.Child
import com.renvaro.controller.common.informationmodel.patterns.UnspecificPattern
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.symbollists.{Availability, Cal}
import com.renvaro.controller.common.informationmodel.variables.ValueType.{DateTimeValueType, DoubleValueType, StringValueType}
import com.renvaro.controller.common.informationmodel.variables.WithoutHistory
import com.renvaro.controller.utils.constraint.ValueRange
import com.valsavel.bpc.hal.access.ExtensionAccess.internalLink
import com.valsavel.bpc.hal.access.ValueAccess.{ValueAccessOps, calculated, writeable}
import com.valsavel.bpc.hal.api.common.elements.CalibrationElements.{CalCmdElement, CalParElement, CalRefRElement, CalRefTElement, CalStateElement, CalibrationElement, LastCalibrationElement}
import com.valsavel.bpc.hal.api.elements.TMElements.UPVElement
import com.valsavel.bpc.hal.api.elements.CommonElements.PVRawElement
import com.valsavel.bpc.hal.api.patterntypes.HalExtensionPatterns.TemperatureSensorExtensionPattern
import com.valsavel.bpc.hal.components.mainboard.partition.TemperatureMeasurement.{LastTemperatureSensorCalibration, TemperatureSensorCalibration, TemperatureSensorExtension}
import com.valsavel.bpc.hardware.constants.RangeConstant.DefaultTemperaturePVRange
import com.valsavel.bpc.hal.api.elements.TMElements
import com.valsavel.bpc.symbollists.SensorConnection
import monocle.macros.GenLens

/**
 * Representations of temperature sensor.
 */
object TemperatureSensorExtensionAccess {

  /**
   * Builds the top-level sensor domain; internalPath is passed only into Children.all, where it
   * feeds the internal link entry.
   */
  def domain(internalPath: Path): Domain[TemperatureSensorExtension] = {
    Domain[TemperatureSensorExtension](
      patternType = TemperatureSensorExtensionPattern,
      domainDescription = "Internal temperature sensor representation.",
      children = Children.all(internalPath)
    )
  }

  /**
   * Every member here is a def, so each call builds a new Child rather than sharing one instance.
   */
  object Children {

    /**
     * The internal link comes first and is the only entry that depends on internalPath. It is
     * followed by seven entries: six sensor values and the nested calibration domain.
     */
    def all(internalPath: Path): Seq[Child[TemperatureSensorExtension, _]] = Seq(
      internalLink[TemperatureSensorExtension](internalPath),
      itemName, availability, connection, upv, pvRaw, pv,
      calibration
    )

    def itemName = Child(
      ItemNameElement,
      GenLens[TemperatureSensorExtension](_.itemName),
      calculated[String](
        description = "The name of the sensor.",
        historyKind = WithoutHistory,
        immediatePersistence = false
      )(StringValueType)
    )

    def availability = Child(
      FunctionSubElements.AvailableElement,
      GenLens[TemperatureSensorExtension](_.availability),
      calculated[Availability.Symbol](
        description = "Indicates the sensor is available.",
        historyKind = WithoutHistory,
        immediatePersistence = false
      )(Availability.ValueType)
    )

    /**
     * Despite the connection element key, the lens focuses on the state field of
     * TemperatureSensorExtension.
     */
    def connection = Child(
      TMElements.ConnectionElement,
      GenLens[TemperatureSensorExtension](_.state),
      calculated[SensorConnection.Symbol](
        description = "Indicates the sensor connection state.",
        historyKind = WithoutHistory,
        immediatePersistence = false
      )(SensorConnection.ValueType)
    )

    /**
     * ADC voltage, declared in volts with a range of 0 to 5 and one fractional digit.
     */
    def upv = Child(
      UPVElement,
      GenLens[TemperatureSensorExtension](_.upv),
      calculated[Double](
        description = "Actual ADC voltage process value.",
        historyKind = WithoutHistory,
        immediatePersistence = false
      )(DoubleValueType).withEU(EngineeringUnit("V"))
        .withRange(ValueRange(0d, 5d))
        .withFractionalDigits(1)
    )

    /**
     * Resistance, declared in ohms with a range of 0 to 200. calRefR reuses the same unit, range
     * and digits, so the measured value and the reference value are described alike.
     */
    def pvRaw = Child(
      PVRawElement,
      GenLens[TemperatureSensorExtension](_.pvRaw),
      calculated[Double](
        description = "Actual resistance process value of PT100.",
        historyKind = WithoutHistory,
        immediatePersistence = false
      )(DoubleValueType).withEU(EngineeringUnit("Ohm"))
        .withRange(ValueRange(0d, 200d))
        .withFractionalDigits(1)
    )

    /**
     * The temperature uses the degree-Celsius unit and the shared DefaultTemperaturePVRange, which
     * calRefT also uses.
     */
    def pv = Child(
      FunctionSubElements.PVElement,
      GenLens[TemperatureSensorExtension](_.pv),
      calculated[Double](
        description = "Actual temperature process value.",
        historyKind = WithoutHistory,
        immediatePersistence = false
      )(DoubleValueType).withEU(EngineeringUnit("\u00b0C"))
        .withRange(DefaultTemperaturePVRange)
        .withFractionalDigits(1)
    )

    /**
     * Nests a UnspecificPattern domain whose lenses target TemperatureSensorCalibration. The
     * calibration lens is needed to get from the extension to that nested record.
     */
    def calibration = Child(
      CalibrationElement,
      GenLens[TemperatureSensorExtension](_.calibration),
      Domain[TemperatureSensorCalibration](
        patternType = UnspecificPattern,
        domainDescription = "Contains variables used to control the temperature sensor calibration process.",
        children = Seq(
          lastCalibration, calCmd, calState, calPar, calRefT, calRefR
        )
      )
    )

    /**
     * Wraps the single timestamp in its own domain, so reaching it takes three lenses:
     * calibration, then lastCalibration, then timestamp.
     */
    def lastCalibration = Child(
      LastCalibrationElement,
      GenLens[TemperatureSensorCalibration](_.lastCalibration),
      Domain[LastTemperatureSensorCalibration](
        patternType = UnspecificPattern,
        domainDescription = "Timestamp of the last calibration executed on this temperature sensor.",
        children = Seq(
          timestamp
        )
      )
    )

    /**
     * Holds a Joda DateTime through DateTimeValueType; the type parameter and the value type must
     * agree.
     */
    def timestamp = Child(
      CommonInternalElements.TimeStampElement,
      GenLens[LastTemperatureSensorCalibration](_.timestamp),
      calculated[org.joda.time.DateTime](
        description = "Timestamp of the last calibration.",
        historyKind = WithoutHistory,
        immediatePersistence = false
      )(DateTimeValueType)
    )

    /**
     * Declared through writeable, unlike the calculated entries above. Its named arguments appear
     * in a different order, but because they are passed by name the order changes nothing.
     */
    def calCmd = Child(
      CalCmdElement,
      GenLens[TemperatureSensorCalibration](_.calCmd),
      writeable[Cal.Cmd.Symbol](
        description = "Calibration command.",
        immediatePersistence = false,
        historyKind = WithoutHistory
      )(Cal.Cmd.ValueType)
    )

    /**
     * The calibration state is declared through calculated, while the command beside it is
     * declared through writeable.
     */
    def calState = Child(
      CalStateElement,
      GenLens[TemperatureSensorCalibration](_.calState),
      calculated[Cal.State.Symbol](
        description = "Calibration state.",
        historyKind = WithoutHistory,
        immediatePersistence = false
      )(Cal.State.ValueType)
    )

    /**
     * A unitless resistance ratio (Ohm/Ohm) limited to the range 0 to 2, so a value such as 1.0
     * lies inside the range.
     */
    def calPar = Child(
      CalParElement,
      GenLens[TemperatureSensorCalibration](_.calPar),
      writeable[Double](
        description = "Calibration parameter value.",
        immediatePersistence = false,
        historyKind = WithoutHistory)(DoubleValueType)
        .withEU(EngineeringUnit("Ohm/Ohm"))
        .withRange(ValueRange(0d, 2d))
        .withFractionalDigits(1)
    )

    /**
     * The reference temperature is bounded by the same range as the measured pv.
     */
    def calRefT = Child(
      CalRefTElement,
      GenLens[TemperatureSensorCalibration](_.calRefT),
      writeable[Double](
        description = "Calibration reference temperature value.",
        immediatePersistence = false,
        historyKind = WithoutHistory)(DoubleValueType)
        .withEU(EngineeringUnit("\u00b0C"))
        .withRange(DefaultTemperaturePVRange)
        .withFractionalDigits(1)
    )

    /**
     * Declared through writeable, with the same 0 to 200 ohm range and one fractional digit as
     * pvRaw.
     */
    def calRefR = Child(
      CalRefRElement,
      GenLens[TemperatureSensorCalibration](_.calRefR),
      writeable[Double](
        description = "Calibration measured resistance value.",
        immediatePersistence = false,
        historyKind = WithoutHistory)(DoubleValueType)
        .withEU(EngineeringUnit("Ohm"))
        .withRange(ValueRange(0d, 200d))
        .withFractionalDigits(1)
    )
  }

}
