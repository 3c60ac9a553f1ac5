/*
 * Builds the information-model domain for a TemperatureControl component: domain wraps the child
 * list under the temperature-control extension pattern type, and Children.all assembles that list.
 * Each child pairs an element identifier with a Monocle lens onto one TemperatureControl field and
 * a ValueAccess that marks the value as writeable, read-only or calculated, with optional unit,
 * range and displayed digits. Only the internal link child uses the internal path; every other
 * child is built the same way regardless of it.
 */
package com.valsavel.bpc.hal.access.mainboard.partition.tc

import com.renvaro.controller.common.informationmodel.EngineeringUnit
import com.renvaro.controller.common.informationmodel.constants.FunctionSubElements
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.symbollists.{Cmd, State}
import com.renvaro.controller.common.informationmodel.variables.ValueType.DoubleValueType
import com.renvaro.controller.common.informationmodel.variables.{WithHistory, WithoutHistory}
import com.renvaro.controller.utils.constraint.ValueRange
import com.valsavel.bpc.hal.access.ExtensionAccess
import com.valsavel.bpc.hal.access.ValueAccess
import com.valsavel.bpc.hal.access.ValueAccess.ValueAccessOps
import com.valsavel.bpc.hal.api.elements.TCElements
import com.valsavel.bpc.hal.api.patterntypes.HalExtensionPatterns.TemperatureControlExtensionPatternType
import com.valsavel.bpc.hal.components.mainboard.partition.TemperatureControl
import com.valsavel.bpc.hardware.constants.RangeConstant
import com.valsavel.bpc.informationmodel.BpcEngineeringUnits._
import com.valsavel.bpc.symbollists.{Constellation, CtrlState}
import monocle.macros.GenLens

object TemperatureControlExtensionAccess {

  /**
   * A new Domain is built on each call, and internalPath is passed through unchanged to
   * Children.all.
   */
  def domain(internalPath: Path) = {
    IMaccess.Domain[TemperatureControl](
      patternType = TemperatureControlExtensionPatternType,
      domainDescription = "High level temperature control abstraction.",
      children = Children.all(internalPath))
  }

  object Children {
    /**
     * The existential type parameter lets children with different value types (symbols and
     * doubles) share one Seq; the internal link comes first, followed by the command, state and
     * controller entries, then setpoint and process value.
     */
    def all(internalPath: Path) = Seq[IMaccess.Domain.Child[TemperatureControl, _]](
      ExtensionAccess.internalLink(internalPath),
      cmd, state, constellation,
      ctrlOut, ctrlParamP, ctrlParamI, ctrlParamD, ctrlIntegralValue, ctrlOutState,
      sp, pv)

    /**
     * Writeable command symbol; its value type is passed explicitly in the second parameter list,
     * and it is neither persisted immediately nor kept with history.
     */
    def cmd =
      IMaccess.Domain.Child(FunctionSubElements.CmdElement,
        GenLens[TemperatureControl](_.cmd)
        , ValueAccess.writeable[Cmd.Symbol]("Command for temperature control.", immediatePersistence = false, WithoutHistory)(Cmd.ValueType))

    /**
     * Calculated, so clients can read the state but not write it; the argument order differs from
     * writeable, which is why immediatePersistence is passed by name.
     */
    def state =
      IMaccess.Domain.Child(FunctionSubElements.StateElement,
        GenLens[TemperatureControl](_.state)
        , ValueAccess.calculated[State.Symbol]("Operational state of temperature control.", WithoutHistory, immediatePersistence = false)(State.ValueType))

    def constellation =
      IMaccess.Domain.Child(TCElements.ConstellationElement,
        GenLens[TemperatureControl](_.constellation)
        , ValueAccess.writeable[Constellation.Symbol]("Vessel kit variant dependent TC constellation.", immediatePersistence = false, WithoutHistory)(Constellation.ValueType))

    def ctrlOut =
      IMaccess.Domain.Child(TCElements.CtrlOutElement,
        GenLens[TemperatureControl](_.ctrlOut)
        , ValueAccess.writeable[Double]("Controller output value.", immediatePersistence = false, WithoutHistory)
          .withEU(EngineeringUnit("%"))
          .withRange(ValueRange(-100.0, 100.0)))

    /**
     * Read-only; the unit percent per kelvin is composed from the BpcEngineeringUnits values with
     * division.
     */
    def ctrlParamP =
      IMaccess.Domain.Child(TCElements.CtrlParamPElement,
        GenLens[TemperatureControl](_.ctrlParamP)
        , ValueAccess.readOnly[Double]("Controller proportional parameter.", immediatePersistence = false, WithoutHistory)
          .withEU(Percent / Kelvin)
          .withRange(ValueRange(0.0, 100.0)))

    def ctrlParamI =
      IMaccess.Domain.Child(TCElements.CtrlParamIElement,
        GenLens[TemperatureControl](_.ctrlParamI)
        , ValueAccess.readOnly[Double]("Controller integral parameter", immediatePersistence = false, WithoutHistory)
          .withEU(Percent / Kelvin)
          .withRange(ValueRange(0.0, 100.0)))

    /**
     * The derivative unit adds seconds, giving percent times second per kelvin.
     */
    def ctrlParamD =
      IMaccess.Domain.Child(TCElements.CtrlParamDElement,
        GenLens[TemperatureControl](_.ctrlParamD)
        , ValueAccess.readOnly[Double]("Controller derivative parameter.", immediatePersistence = false, WithoutHistory)
          .withEU(Percent * Second / Kelvin)
          .withRange(ValueRange(0.0, 100.0)))

    /**
     * Read-only and signed, with the same -100 to 100 percent span as the controller output.
     */
    def ctrlIntegralValue =
      IMaccess.Domain.Child(TCElements.CtrlIntegralValueElement,
        GenLens[TemperatureControl](_.ctrlIntegralValue),
        ValueAccess.readOnly[Double]("Controller integral value. Typically set to zero when in state 'Off'.", immediatePersistence = false, WithoutHistory)
          .withEU(Percent)
          .withRange(ValueRange(-100.0, 100.0)))

    /**
     * Writeable symbol from CtrlState, passed with its value type like the command child.
     */
    def ctrlOutState =
      IMaccess.Domain.Child(TCElements.CtrlOutStateElement,
        GenLens[TemperatureControl](_.ctrlOutState),
        ValueAccess.writeable[CtrlState.Symbol]("Thermal energy flow direction.", immediatePersistence = false, WithoutHistory)(CtrlState.ValueType))

    /**
     * The unit string escapes the degree sign; values must stay within the default setpoint range
     * and are shown with one fractional digit.
     */
    def sp =
      IMaccess.Domain.Child(FunctionSubElements.SPElement,
        GenLens[TemperatureControl](_.sp)
        , ValueAccess.writeable[Double]("Culture broth temperature setpoint value.", immediatePersistence = false, WithoutHistory)
          .withEU(EngineeringUnit("\u00b0C"))
          .withRange(RangeConstant.DefaultTemperatureSPRange)
          .withFractionalDigits(1))

    /**
     * The only child recorded WithHistory; it is calculated, so it cannot be written, and it uses
     * the separate process-value range.
     */
    def pv =
      IMaccess.Domain.Child(FunctionSubElements.PVElement,
        GenLens[TemperatureControl](_.pv)
        , ValueAccess.calculated[Double]("Current culture broth temperature proces value.", WithHistory, immediatePersistence = false)
          .withEU(EngineeringUnit("\u00b0C"))
          .withRange(RangeConstant.DefaultTemperaturePVRange)
          .withFractionalDigits(1))
  }
}
