/*
 * Models a universal sensor component as immutable case classes: an overall readiness value plus a
 * sequence of sensors, each carrying readiness, availability, raw and processed values, a
 * duration, tCompPV and a calibration record. Companion `initial` methods build start states by
 * wrapping plain values in `InitialVariableValue`. `Sensor.initial` picks a technology-specific
 * factory for dissolved-oxygen or pH sensors, and those factories return the `Sensor` values that
 * fill `components`.
 */
package com.valsavel.bpc.hal.components.sns

import com.renvaro.controller.common.informationmodel.imaccess.{Component, InitialVariableValue, LeafComponent}
import com.renvaro.controller.common.informationmodel.symbollists.OperationalReadiness.Symbol
import com.renvaro.controller.common.informationmodel.symbollists._
import com.renvaro.controller.common.informationmodel.variables.ValueType._
import com.renvaro.controller.common.informationmodel.variables._
import com.valsavel.bpc.hal.Calibration
import com.valsavel.bpc.hal.LastCalibration
import com.valsavel.bpc.hal.components.sns.universal.dissolvedoxygen.{AmperometricDoSensor, OpticalDoSensor}
import com.valsavel.bpc.hal.components.sns.universal.ph.PotentiometricPhSensor
import com.valsavel.bpc.symbollists.SensorTechnology
import org.joda.time.{DateTime, DateTimeZone, Duration}

/**
 * Readiness here is separate from each contained sensor's own readiness field.
 */
case class UniversalSensor(operationalReadiness: VariableValue[OperationalReadiness.Symbol],
                            components: Seq[UniversalSensor.Sensor]) extends Component

object UniversalSensor {
  /**
   * Overall readiness starts as DontCare, and the given sensors are kept as passed, in their
   * order, with an empty sequence allowed.
   */
  def initial(components: Seq[Sensor]) : UniversalSensor = UniversalSensor(InitialVariableValue(OperationalReadiness.DontCare), components)

  /**
   * Leaf of the component tree: pvRaw and pv are distinct values of the same sensor, and all
   * calibration data sits in the nested record.
   */
  case class Sensor(operationalReadiness: VariableValue[Symbol],
                     available: VariableValue[Availability.Symbol],

                     pvRaw : VariableValue[Double],
                     pv : VariableValue[Double],
                     tf : VariableValue[Duration],
                     tCompPV : VariableValue[Double],

                     calibration: Sensor.SensorCalibration

                    ) extends LeafComponent

  object Sensor {

    /**
     * Holds the calibration command and state, three cal coefficients, four calRef/calRes pairs
     * and three calTpv values, each as its own variable.
     */
    case class SensorCalibration(lastCalibration: LastSensorCalibration,
                                 calCmd: VariableValue[Cal.Cmd.Symbol],
                                 calState: VariableValue[Cal.State.Symbol],
                                 cal0: VariableValue[Double],
                                 cal1: VariableValue[Double],
                                 cal2: VariableValue[Double],
                                 calRef0: VariableValue[Double],
                                 calRes0: VariableValue[Double],
                                 calRef1: VariableValue[Double],
                                 calRes1: VariableValue[Double],
                                 calRef2: VariableValue[Double],
                                 calRes2: VariableValue[Double],
                                 calRef3: VariableValue[Double],
                                 calRes3: VariableValue[Double],
                                 calTpv0: VariableValue[Double],
                                 calTpv1: VariableValue[Double],
                                 calTpv2: VariableValue[Double]) extends Calibration

    object SensorCalibration {
      /**
       * Takes only the numeric calibration values; the timestamp, command and state always get
       * fixed start values inside.
       */
      def initial(
                   cal0: Double,
                   cal1: Double,
                   cal2: Double,
                   calRef0: Double,
                   calRes0: Double,
                   calRef1: Double,
                   calRes1: Double,
                   calRef2: Double,
                   calRes2: Double,
                   calRef3: Double,
                   calRes3: Double,
                   calTpv0: Double,
                   calTpv1: Double,
                   calTpv2: Double) : SensorCalibration = {
        // The timestamp starts at the Unix epoch (instant 0 in UTC), the command at Nothing and
        // the state at Idle. After the named `cal0`, arguments are positional, so reordering the
        // case class fields would silently swap values.
        SensorCalibration(LastSensorCalibration(InitialVariableValue(new DateTime(0, DateTimeZone.UTC))),
          InitialVariableValue(Cal.Cmd.Nothing),
          InitialVariableValue(Cal.State.Idle),
          cal0 = InitialVariableValue(cal0),
          InitialVariableValue(cal1),
          InitialVariableValue(cal2),
          InitialVariableValue(calRef0),
          InitialVariableValue(calRes0),
          InitialVariableValue(calRef1),
          InitialVariableValue(calRes1),
          InitialVariableValue(calRef2),
          InitialVariableValue(calRes2),
          InitialVariableValue(calRef3),
          InitialVariableValue(calRes3),
          InitialVariableValue(calTpv0),
          InitialVariableValue(calTpv1),
          InitialVariableValue(calTpv2)
        )
      }
    }

    /**
     * Wraps a single timestamp value of the last calibration.
     */
    case class LastSensorCalibration(timestamp: VariableValue[DateTime]) extends LastCalibration

    /**
     * Only the three listed technologies are matched; any other symbol raises a MatchError at run
     * time.
     */
    def initial(sensorTechnology: SensorTechnology.Symbol) : Sensor = sensorTechnology match {
      case SensorTechnology.DOAmperometric => AmperometricDoSensor.initial
      case SensorTechnology.DOOptical => OpticalDoSensor.initial
      case SensorTechnology.PHPotentiometric => PotentiometricPhSensor.initial
    }

  }

}
