/*
 * Exposes a Heater component to the information model as a Domain[Heater] built from a pattern
 * type, a description and a list of children. Each child pairs a sub-element identifier with a
 * Monocle lens onto one Heater field and a ValueAccess descriptor marking the value as writeable
 * or calculated, kept without history. Children.all puts the internal link under the given path
 * first, then the eight value children. The numeric children also carry an engineering unit, an
 * allowed range and one fractional digit.
 */
package com.valsavel.bpc.hal.access.mainboard.partition.tc

import com.renvaro.controller.common.informationmodel.EngineeringUnit
import com.renvaro.controller.common.informationmodel.constants.FunctionSubElements
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Domain
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Domain.Child
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.symbollists.Availability
import com.renvaro.controller.common.informationmodel.symbollists.State
import com.renvaro.controller.common.informationmodel.variables.ValueType
import com.renvaro.controller.common.informationmodel.variables.WithoutHistory
import com.renvaro.controller.utils.constraint.ValueRange
import com.valsavel.bpc.hal.access.ExtensionAccess
import com.valsavel.bpc.hal.access.ValueAccess
import com.valsavel.bpc.hal.access.ValueAccess.ValueAccessOps
import com.valsavel.bpc.hal.api.elements.TCElements
import com.valsavel.bpc.hal.api.patterntypes.HalExtensionPatterns._
import com.valsavel.bpc.hal.components.mainboard.partition.tctm.Heater
import com.valsavel.bpc.symbollists.ActuatorType
import monocle.macros.GenLens

object HeaterExtensionAccess {

  /**
   * internalPath is only passed on to Children.all, which uses it solely for the internal link
   * child.
   */
  def domain(internalPath: Path) = Domain[Heater](
    HeaterExtensionPatternType,
    "Low-level heater actuator representation.",
    Children.all(internalPath)
  )

  object Children {
    /**
     * Because these are defs, each call builds new Child values rather than sharing instances.
     */
    def all(internalPath: Path): Seq[Child[Heater, _]] = Seq(
      ExtensionAccess.internalLink(internalPath),
      available,
      actuatorType,
      state,
      out,
      ipv,
      ppv,
      pMax,
      tMax)

    /**
     * Writeable symbol child whose lens reads and replaces the available field of Heater.
     */
    def available = Child(
      FunctionSubElements.AvailableElement,
      GenLens[Heater](_.available),
      ValueAccess.writeable[Availability.Symbol]("Indicates whether a heating system is available.", false, WithoutHistory)(Availability.ValueType))

    /**
     * Writeable like available, with the ActuatorType symbol list as its value type.
     */
    def actuatorType = Child(
      TCElements.ActuatorTypeElement,
      GenLens[Heater](_.actuatorType),
      ValueAccess.writeable[ActuatorType.Symbol]("Type of heating element. If the heating element has an integrated pt1000 sensor a cascade control is possible.", false, WithoutHistory)(ActuatorType.ValueType))

    /**
     * Calculated children pass WithoutHistory before the boolean flag, while writeable ones pass
     * the flag first, so the argument order differs between the two factories.
     */
    def state = Child(
      FunctionSubElements.StateElement,
      GenLens[Heater](_.state),
      ValueAccess.calculated[State.Symbol]("Operational state.", WithoutHistory, false)(State.ValueType))

    /**
     * Calculated percentage limited to 0.0 to 100.0, so a half duty cycle reads 50.0.
     */
    def out = Child(
      TCElements.OutElement,
      GenLens[Heater](_.out),
      ValueAccess.calculated[Double]("Heater PWM output value.", WithoutHistory, false)(ValueType.DoubleValueType)
        .withEU(EngineeringUnit("%")).withRange(ValueRange[Double](0.0, 100.0)).withFractionalDigits(1))

    /**
     * Calculated current in amperes, limited to 0.0 to 15.0.
     */
    def ipv = Child(
      TCElements.IPVElement,
      GenLens[Heater](_.ipv),
      ValueAccess.calculated[Double]("Actual electrical current value supplied to heating element.", WithoutHistory, false)(ValueType.DoubleValueType)
        .withEU(EngineeringUnit("A")).withRange(ValueRange[Double](0.0, 15.0)).withFractionalDigits(1))

    /**
     * Calculated power in watts, with an allowed range of 0.0 to 500.0.
     */
    def ppv = Child(
      TCElements.PPVElement,
      GenLens[Heater](_.ppv),
      ValueAccess.calculated[Double]("Actual power value supplied to heating element.", WithoutHistory, false)(ValueType.DoubleValueType)
        .withEU(EngineeringUnit("W")).withRange(ValueRange[Double](0.0, 500.0)).withFractionalDigits(1))

    /**
     * Writeable power limit in watts with its own range of 0.0 to 400.0, separate from the
     * measured power range.
     */
    def pMax = Child(
      TCElements.PMaxElement,
      GenLens[Heater](_.pMax),
      ValueAccess.writeable[Double]("Maximum allowed power consumption of heating element.", false, WithoutHistory)(ValueType.DoubleValueType)
        .withEU(EngineeringUnit("W")).withRange(ValueRange[Double](0.0, 400.0)).withFractionalDigits(1))

    /**
     * Writeable temperature limit in degrees Celsius, from 0.0 to 197.0 with one fractional digit.
     */
    def tMax = Child(
      TCElements.TMaxElement,
      GenLens[Heater](_.tMax),
      ValueAccess.writeable[Double]("Maximum temperature setpoint of heating element.", false, WithoutHistory)(ValueType.DoubleValueType)
        .withEU(EngineeringUnit("°C")).withRange(ValueRange[Double](0.0, 197.0)).withFractionalDigits(1))
  }

}
