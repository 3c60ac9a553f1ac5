/*
 * Models the state of a gas flow controller as immutable variable values: four identical per-gas
 * channels (N2, air, O2, CO2) plus a mixer that blends them. The companion objects hold factory
 * methods that build the default state, and the top-level initial() assembles it from the channel
 * and mixer factories. The mixer's setpoints take their starting values from the range constants
 * declared alongside it, so a change to a range minimum also changes the initial setpoint.
 */
package com.valsavel.bpc.hal.components.mfc

import com.renvaro.controller.common.informationmodel.imaccess.{InitialVariableValue, LeafComponent}
import com.renvaro.controller.common.informationmodel.symbollists.OperationalReadiness.{Good, ValueType ⇒ OperationalReadinessType}
import com.renvaro.controller.common.informationmodel.symbollists.{Availability, Cmd, Mode, OperationalReadiness, State}
import com.renvaro.controller.common.informationmodel.variables.ValueType.{DoubleValueType, DurationValueType}
import com.renvaro.controller.common.informationmodel.variables.VariableValue
import com.renvaro.controller.utils.time.JodaConvertibleDuration
import com.valsavel.bpc.hal.components.mfc.MFC._
import com.valsavel.bpc.hardware.constants.RangeConstant
import com.valsavel.bpc.symbollists.{MfcFlowRange, MfcMixer, MfcSwVlv}
import com.renvaro.controller.common.informationmodel.variables.SymbolList.Symbol
import com.renvaro.controller.utils.constraint.{DefaultValueRange, ValueRange}
import com.valsavel.bpc.hal.components.mfc.MFC.Mixer.{XCO2, XN2, XO2, Flow}
import org.joda.time.Duration
import scala.concurrent.duration.DurationInt

/**
 * The root leaf component, in which each gas gets its own channel and the mixer is held
 * separately; all five parts are values built by the factories below.
 */
case class MFC(operationalReadiness: VariableValue[OperationalReadiness.Symbol],
               n2: MfcChannelExtension,
               air: MfcChannelExtension,
               o2: MfcChannelExtension,
               co2: MfcChannelExtension,
               mixer: Mixer) extends LeafComponent

object MFC {

  /**
   * One gas line's state: setpoint, process value, a running total, a correction factor with its
   * mode, and the line's availability flags.
   */
  case class MfcChannelExtension(hardwareAvailable: VariableValue[Availability.Symbol],
                                 gasSupplyAvailable: VariableValue[Availability.Symbol],
                                 flowRange: VariableValue[MfcFlowRange.Symbol],
                                 cmd: VariableValue[Cmd.Symbol],
                                 state: VariableValue[State.Symbol],
                                 sp: VariableValue[Double],
                                 pv: VariableValue[Double],
                                 vpvTot: VariableValue[Double],
                                 xCorr: VariableValue[Double],
                                 xCorrMode: VariableValue[Mode.Symbol])

  object MfcChannelExtension {
    /**
     * The default state has the hardware Absent but the gas supply Installed, and the state Off
     * with no pending command. The flows and the total start at 0.0, and xCorr starts at 1.0 in
     * Automatic mode.
     */
    def initial() = {
      new MfcChannelExtension(hardwareAvailable = InitialVariableValue(Availability.Absent),
        gasSupplyAvailable = InitialVariableValue(Availability.Installed),
        flowRange = InitialVariableValue(MfcFlowRange.Unknown),
        cmd = InitialVariableValue(Cmd.Nothing),
        state = InitialVariableValue(State.Off),
        sp = InitialVariableValue(0.0),
        pv = InitialVariableValue(0.0),
        vpvTot = InitialVariableValue(0.0),
        xCorr = InitialVariableValue(1.0),
        xCorrMode = InitialVariableValue(Mode.Automatic))
    }
  }

  /**
   * Flow, O2 and CO2 each pair a setpoint with a process value, while N2 carries only a process
   * value.
   */
  case class Mixer(mixerType: VariableValue[MfcMixer.Symbol],
                   gasInput: VariableValue[MfcSwVlv.Symbol],
                   cmd: VariableValue[Cmd.Symbol],
                   state: VariableValue[State.Symbol],
                   flow: Flow,
                   xO2: XO2,
                   xCO2: XCO2,
                   xN2: XN2,
                   tCycle: VariableValue[Duration])

  object Mixer {

    case class Flow(sp: VariableValue[Double],
                    pv: VariableValue[Double])

    case class XO2(sp: VariableValue[Double],
                   pv: VariableValue[Double])

    case class XCO2(sp: VariableValue[Double],
                    pv: VariableValue[Double])

    case class XN2(pv: VariableValue[Double])

    /**
     * Used as the floor for the initial flow setpoint, so that setpoint starts at 0.0.
     */
    val flowRange: ValueRange[Double] = ValueRange[Double](min = 0.0, max = 2500.0)
    /**
     * All three gas fractions share one percentage range, and its min is the initial setpoint for
     * O2 and CO2.
     */
    val xO2Range: DefaultValueRange[Double] = RangeConstant.PercentageRange
    val xCO2Range: DefaultValueRange[Double] = RangeConstant.PercentageRange
    val xN2Range: DefaultValueRange[Double] = RangeConstant.PercentageRange

    /**
     * Setpoints start at their range minimums, but process values start as NaN, unlike a channel's
     * pv, which starts at 0.0. tCycle is 20 seconds, turned into a Joda Duration by asJoda.
     */
    def initial() = Mixer(mixerType = InitialVariableValue(MfcMixer.Unknown),
      gasInput = InitialVariableValue(MfcSwVlv.None),
      cmd = InitialVariableValue(Cmd.Nothing),
      state = InitialVariableValue(State.Off),
      flow = Flow(sp = InitialVariableValue(flowRange.min), pv = InitialVariableValue(Double.NaN)),
      xO2 = XO2(sp = InitialVariableValue(xO2Range.min), pv = InitialVariableValue(Double.NaN)),
      xCO2 = XCO2(sp = InitialVariableValue(xCO2Range.min), pv = InitialVariableValue(Double.NaN)),
      xN2 = XN2(pv = InitialVariableValue(Double.NaN)),
      tCycle = InitialVariableValue(20.seconds.asJoda))
  }

  /**
   * The arguments are named, so listing air before n2 still fills each field correctly. Every
   * channel gets its own value from its own call to MfcChannelExtension.initial().
   */
  def initial() = {
    MFC(operationalReadiness = InitialVariableValue(Good),
      air = MfcChannelExtension.initial(),
      n2 = MfcChannelExtension.initial(),
      o2 = MfcChannelExtension.initial(),
      co2 = MfcChannelExtension.initial(),
      mixer = Mixer.initial())
  }

}
