/*
 * Builds the information-model domain that exposes a sensor's calibration data, choosing which
 * calibration variables appear from the sensor technology. `domain` asks `Children` for its `all`
 * list. Each entry is a `Child` that ties a model element to one field of `SensorCalibration`
 * through a Monocle lens and a `ValueAccess`. Reference values and the command are writeable;
 * parameters, results, state and timestamp are calculated. Numeric children also take their value
 * configuration from `SensorConfiguration.byTech` for the same technology.
 */
package com.valsavel.bpc.hal.access.sns

import com.renvaro.controller.common.informationmodel.constants.device.CommonInternalElements
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Domain.Child
import com.renvaro.controller.common.informationmodel.patterns.UnspecificPattern
import com.renvaro.controller.common.informationmodel.symbollists.Cal
import com.renvaro.controller.common.informationmodel.symbollists.Cal.State
import com.renvaro.controller.common.informationmodel.variables.{SymbolList, ValueType, VariableValue, WithoutHistory}
import com.renvaro.controller.common.informationmodel.variables.ValueType.DoubleValueType
import com.valsavel.bpc.hal.access.ValueAccess
import com.valsavel.bpc.hal.access.ValueAccess.ValueAccessOps
import com.valsavel.bpc.hal.api.common.elements.CalibrationElements
import com.valsavel.bpc.hal.components.sns.UniversalSensor.Sensor.{LastSensorCalibration, SensorCalibration}
import com.valsavel.bpc.symbollists.SensorTechnology
import monocle.macros.GenLens

object SensorCalibrationAccess {
  /**
   * The domain uses UnspecificPattern and a fixed description. Its children are exactly
   * `Children(sensorTechnology).all`, so a technology with no case there yields a domain with no
   * children rather than an error.
   */
  def domain(sensorTechnology: SymbolList.Symbol): IMaccess.Domain[SensorCalibration] = {
    val c = Children(sensorTechnology).all
    IMaccess.Domain[SensorCalibration](
        UnspecificPattern,
        "Sensor calibration details",
        c
    )
  }

  /**
   * Every member is a def, so each call builds new `Child` instances. Each GenLens lens gets one
   * field of `SensorCalibration` and sets it by returning a modified copy of the case class.
   * Equality of two `Children` depends only on `sensorTechnology`.
   */
  case class Children(sensorTechnology: SymbolList.Symbol){

    /**
     * The order of the returned sequence follows the concatenation order written in each case.
     * `:+` and `++` are both left-associative, so every expression appends from left to right.
     */
    def all: Seq[Child[SensorCalibration, _]]={
      sensorTechnology match {
        // NTC temperature sensors get only the three `minimal` children: the timestamp, cal0 and
        // cal1.
        case SensorTechnology.TemperatureNTC =>
          minimal
        // Trace: minimal (3) plus cal2 gives 4, cmdState gives 6, standardCommon gives 12, and the
        // three trailing appends give 15 children, ending with calRes2, calRef3 and calTpv2.
        case SensorTechnology.PHPotentiometric =>
          (minimal :+ cal2) ++ cmdState ++ standardCommon :+ calRes2 :+ calRef3 :+ calTpv2
        // Both DO technologies share the same 11 children: 3 minimal, 2 command/state and 6
        // standard.
        case SensorTechnology.DOAmperometric =>
          minimal ++ cmdState ++ standardCommon
        case SensorTechnology.DOOptical =>
          minimal ++ cmdState ++ standardCommon
        // Seven children: minimal, command/state, then one reference value and its result.
        case SensorTechnology.PCO2Potentiometric =>
          minimal ++ cmdState :+ calRef0 :+ calRes0
        // Seven children as well, but with two writeable reference values and no result value.
        case SensorTechnology.RedoxPotentiometric =>
          minimal ++ cmdState :+ calRef0 :+ calRef1
        // Any other symbol, including an unsupported technology, falls through to an empty list
        // instead of failing.
        case _ =>
          Seq.empty
      }
    }

    /**
     * The timestamp is a calculated child, like the numeric children below.
     */
    def lastCalibration: Child[SensorCalibration, LastSensorCalibration] = Child(
      CalibrationElements.LastCalibrationElement,
      GenLens[SensorCalibration](_.lastCalibration),
      IMaccess.Domain[LastSensorCalibration](
        UnspecificPattern,
        "Details about the last calibration of the connected sensor.",
        Seq(
          Child(
            CommonInternalElements.TimeStampElement,
            GenLens[LastSensorCalibration](_.timestamp),
            ValueAccess.calculated[org.joda.time.DateTime](
              description = "The last time the connected sensor was calibrated.",
              historyKind = WithoutHistory,
              immediatePersistence = false
            )(ValueType.DateTimeValueType)
          )
        )
      )
    )

    /**
     * This is the only child that takes a symbol-list command from outside. It is writeable, not
     * persisted immediately, and its values come from Cal.Cmd.ValueType.
     */
    def calCmd: Child[SensorCalibration, VariableValue[Cal.Cmd.Symbol]] = Child(
      CalibrationElements.CalCmdElement,
      GenLens[SensorCalibration](_.calCmd),
      ValueAccess.writeable[Cal.Cmd.Symbol](
        description = "The Calibration command.",
        immediatePersistence = false,
        historyKind = WithoutHistory
      )(Cal.Cmd.ValueType)
    )

    /**
     * The state is calculated. Its value type is Cal.State, separate from the
     * command's Cal.Cmd type.
     */
    def calState: Child[SensorCalibration, VariableValue[State.Symbol]] = Child(
      CalibrationElements.CalStateElement,
      GenLens[SensorCalibration](_.calState),
      ValueAccess.calculated[State.Symbol](
        description = "The current calibration state.",
        historyKind = WithoutHistory,
        immediatePersistence = false
      )(State.ValueType)
    )

    /**
     * Calculated values cannot be written from outside. The value configuration is looked up per
     * call from the technology this `Children` was built with.
     */
    def cal0: Child[SensorCalibration, VariableValue[Double]] = Child(
      CalibrationElements.Cal0Element,
      GenLens[SensorCalibration](_.cal0),
      ValueAccess.calculated[Double](
        description = "First Calibration parameter.",
        historyKind = WithoutHistory,
        immediatePersistence = false
      )(DoubleValueType).withValueConfig(SensorConfiguration.byTech(sensorTechnology).cal0)
    )

    def cal1: Child[SensorCalibration, VariableValue[Double]] = Child(
      CalibrationElements.Cal1Element,
      GenLens[SensorCalibration](_.cal1),
      ValueAccess.calculated[Double](
        description = "Second Calibration parameter.",
        historyKind = WithoutHistory,
        immediatePersistence = false
      )(DoubleValueType).withValueConfig(SensorConfiguration.byTech(sensorTechnology).cal1)
    )

    /**
     * Among the cases in `all`, cal2 appears only for PHPotentiometric.
     */
    def cal2: Child[SensorCalibration, VariableValue[Double]] = Child(
      CalibrationElements.Cal2Element,
      GenLens[SensorCalibration](_.cal2),
      ValueAccess.calculated[Double](
        description = "Third Calibration parameter.",
        historyKind = WithoutHistory,
        immediatePersistence = false
      )(DoubleValueType).withValueConfig(SensorConfiguration.byTech(sensorTechnology).cal2)
    )

    /**
     * Reference values are writeable and not persisted immediately, like calCmd. They are the inputs a
     * calibration is run against.
     */
    def calRef0: Child[SensorCalibration, VariableValue[Double]] = Child(
      CalibrationElements.CalRef0Element,
      GenLens[SensorCalibration](_.calRef0),
      ValueAccess.writeable[Double](
        description = "First Calibration reference value.",
        immediatePersistence = false,
        historyKind = WithoutHistory
      )(DoubleValueType).withValueConfig(SensorConfiguration.byTech(sensorTechnology).calRef0)
    )

    /**
     * The result pairs with calRef0. It is calculated, so the model reads it but does not accept
     * writes.
     */
    def calRes0: Child[SensorCalibration, VariableValue[Double]] = Child(
      CalibrationElements.CalRes0Element,
      GenLens[SensorCalibration](_.calRes0),
      ValueAccess.calculated[Double](
        description = "First Calibration result value.",
        historyKind = WithoutHistory,
        immediatePersistence = false
      )(DoubleValueType).withValueConfig(SensorConfiguration.byTech(sensorTechnology).calRes0)
    )

    /**
     * Writeable reference input, with the same access settings as calRef0.
     */
    def calRef1: Child[SensorCalibration, VariableValue[Double]] = Child(
      CalibrationElements.CalRef1Element,
      GenLens[SensorCalibration](_.calRef1),
      ValueAccess.writeable[Double](
        description = "Second Calibration reference value.",
        immediatePersistence = false,
        historyKind = WithoutHistory
      )(DoubleValueType).withValueConfig(SensorConfiguration.byTech(sensorTechnology).calRef1)
    )

    def calRes1: Child[SensorCalibration, VariableValue[Double]] = Child(
      CalibrationElements.CalRes1Element,
      GenLens[SensorCalibration](_.calRes1),
      ValueAccess.calculated[Double](
        description = "Second Calibration result value.",
        historyKind = WithoutHistory,
        immediatePersistence = false
      )(DoubleValueType).withValueConfig(SensorConfiguration.byTech(sensorTechnology).calRes1)
    )

    /**
     * Writeable like the other reference values, and not persisted immediately.
     */
    def calRef2: Child[SensorCalibration, VariableValue[Double]] = Child(
      CalibrationElements.CalRef2Element,
      GenLens[SensorCalibration](_.calRef1),
      ValueAccess.writeable[Double](
        description = "Third Calibration reference value.",
        immediatePersistence = false,
        historyKind = WithoutHistory
      )(DoubleValueType).withValueConfig(SensorConfiguration.byTech(sensorTechnology).calRef1)
    )

    /**
     * Calculated result. Among the cases in `all`, it appears only for PHPotentiometric.
     */
    def calRes2: Child[SensorCalibration, VariableValue[Double]] = Child(
      CalibrationElements.CalRes2Element,
      GenLens[SensorCalibration](_.calRes2),
      ValueAccess.calculated[Double](
        description = "Third Calibration result value.",
        historyKind = WithoutHistory,
        immediatePersistence = false
      )(DoubleValueType).withValueConfig(SensorConfiguration.byTech(sensorTechnology).calRes1)
    )

    /**
     * Writeable reference input. Among the cases in `all`, it appears only for PHPotentiometric.
     */
    def calRef3: Child[SensorCalibration, VariableValue[Double]] = Child(
      CalibrationElements.CalRef3Element,
      GenLens[SensorCalibration](_.calRef3),
      ValueAccess.writeable[Double](
        description = "Fourth Calibration reference value.",
        immediatePersistence = false,
        historyKind = WithoutHistory
      )(DoubleValueType).withValueConfig(SensorConfiguration.byTech(sensorTechnology).calRef1)
    )

    def calRes3: Child[SensorCalibration, VariableValue[Double]] = Child(
      CalibrationElements.CalRes3Element,
      GenLens[SensorCalibration](_.calRes1),
      ValueAccess.calculated[Double](
        description = "Fourth Calibration result value.",
        historyKind = WithoutHistory,
        immediatePersistence = false
      )(DoubleValueType).withValueConfig(SensorConfiguration.byTech(sensorTechnology).calRes1)
    )

    /**
     * Calculated and kept only for documentation. It enters the lists through `standardCommon`,
     * right after calRes0.
     */
    def calTpv0: Child[SensorCalibration, VariableValue[Double]] = Child(
      CalibrationElements.CalTpv0Element,
      GenLens[SensorCalibration](_.calTpv0),
      ValueAccess.calculated[Double](
        description = "Average temperature compensation value during last calibration procedure (for documentation purposes).",
        historyKind = WithoutHistory,
        immediatePersistence = false
      )(DoubleValueType).withValueConfig(SensorConfiguration.byTech(sensorTechnology).calTpv0)
    )

    def calTpv1: Child[SensorCalibration, VariableValue[Double]] = Child(
      CalibrationElements.CalTpv1Element,
      GenLens[SensorCalibration](_.calTpv1),
      ValueAccess.calculated[Double](
        description = "Average temperature compensation value during last calibration procedure for CalRes1 (for documentation purposes).",
        historyKind = WithoutHistory,
        immediatePersistence = false
      )(DoubleValueType).withValueConfig(SensorConfiguration.byTech(sensorTechnology).calTpv1)
    )
    /**
     * Calculated documentation value. Among the cases in `all`, it appears only for
     * PHPotentiometric, as the last child.
     */
    def calTpv2: Child[SensorCalibration, VariableValue[Double]] = Child(
      CalibrationElements.CalTpv2Element,
      GenLens[SensorCalibration](_.calTpv2),
      ValueAccess.calculated[Double](
        description = "Average temperature compensation value during last calibration procedure for CalRes2 (for documentation purposes).",
        historyKind = WithoutHistory,
        immediatePersistence = false
      )(DoubleValueType).withValueConfig(SensorConfiguration.byTech(sensorTechnology).calTpv1)
    )

    /**
     * Every non-empty case in `all` starts with this sequence, so every matched technology exposes
     * the last-calibration timestamp and the first two parameters, in that order.
     */
    private def minimal: Seq[Child[SensorCalibration, _]] = {
      Seq(lastCalibration, cal0, cal1)
    }

    /**
     * The command/state pair is included for every matched technology except TemperatureNTC.
     */
    private def cmdState: Seq[Child[SensorCalibration, _]] = {
      Seq(calCmd, calState)
    }

    /**
     * Grouped per index as reference, result and temperature value, first for index 0 and then for
     * index 1. Only PHPotentiometric, DOAmperometric and DOOptical use this group.
     */
    private def standardCommon: Seq[Child[SensorCalibration, _]] = {
      Seq(calRef0, calRes0, calTpv0, calRef1, calRes1, calTpv1)
    }

  }
}
