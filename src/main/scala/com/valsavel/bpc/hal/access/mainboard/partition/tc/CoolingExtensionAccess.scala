/*
 * Describes a Cooling actuator as an information-model domain. Each child pairs an element
 * reference, a monocle lens onto one field of Cooling, and an access descriptor that marks the
 * value as plain, writeable or calculated, with its unit, range and digits where set. domain
 * builds the Domain from Children.all, which lists an internal link first, then the common
 * availability, actuator type and state entries, then the cooling output and temperature entries.
 * Each lens reads its field and writes it back through the case-class copy, so a child only
 * replaces its own field of Cooling.
 */
package com.valsavel.bpc.hal.access.mainboard.partition.tc

import com.renvaro.controller.common.informationmodel.EngineeringUnit
import com.renvaro.controller.common.informationmodel.constants.FunctionSubElements._
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.{Domain, Value}
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Domain.Child
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.symbollists.{Availability, State}
import com.renvaro.controller.common.informationmodel.variables.ValueType._
import com.renvaro.controller.common.informationmodel.variables.{VariableMetadata, VariableValue, WithoutHistory}
import com.renvaro.controller.utils.constraint.ValueRange
import com.valsavel.bpc.hal.access.ValueAccess.{ValueAccessOps, calculated, writeable}
import com.valsavel.bpc.hal.access.ExtensionAccess
import com.valsavel.bpc.hal.api.elements.TCElements._
import com.valsavel.bpc.hal.api.patterntypes.HalExtensionPatterns.CoolingExtensionPatternType
import com.valsavel.bpc.hal.components.mainboard.partition.tctm.Cooling
import com.valsavel.bpc.hardware.constants.RangeConstant.DefaultTemperaturePVRange
import com.valsavel.bpc.symbollists.ActuatorType
import monocle.Lens

object CoolingExtensionAccess {

  /**
   * internalPath is used only to build the internal link child; the pattern type and description
   * are fixed for every Cooling domain.
   */
  def domain(internalPath: Path) = Domain[Cooling](
    patternType = CoolingExtensionPatternType,
    domainDescription = "Low-level cooling actuator representation.",
    children = Children.all(internalPath)
  )

  object Children {
    /**
     * The order of this Seq is the order in which the children reach the Domain. Because every
     * entry is a def, each call builds new Child values.
     */
    def all(internalPath: Path): Seq[Child[Cooling, _]] = {
      Seq(
        ExtensionAccess.internalLink(internalPath),

        available,
        actuatorType,
        state,

        out,
        scaleOut,
        tpvFeed,
        tpvReturn,
        tMin
      )
    }

    // ---- common ----
    def available = {
      // Unlike the other entries, available uses a plain Value built from VariableMetadata with an
      // empty first argument list, so it sets no description, unit, range, persistence or history
      // kind here.
      Child[Cooling, VariableValue[Availability.Symbol]](
        childReference = AvailableElement,
        lensFromParentToChild = Lens[Cooling, VariableValue[Availability.Symbol]](_.available)(a => _.copy(available = a)),
        access = Value[Availability.Symbol](
          variableMetadata = VariableMetadata[Availability.Symbol]()(Availability.ValueType)
        )
      )
    }

    def actuatorType = {
      // The actuator type is writeable but not persisted immediately and keeps no history; its
      // symbol value type goes in the second argument list of writeable.
      Child[Cooling, VariableValue[ActuatorType.Symbol]](
        childReference = ActuatorTypeElement,
        lensFromParentToChild = Lens[Cooling, VariableValue[ActuatorType.Symbol]](_.actuatorType)(a => _.copy(actuatorType = a)),
        access =  writeable[ActuatorType.Symbol] (
          description = "Type of cooling element. If the cooling element has an integrated pt1000 sensor a cascade control is possible.",
          immediatePersistence = false,
          historyKind = WithoutHistory
        )(ActuatorType.ValueType)
      )
    }

    /**
     * State is calculated rather than writeable, so its value comes from the component and is not
     * set through this access.
     */
    def state = {
      Child[Cooling, VariableValue[State.Symbol]](
        childReference = StateElement,
        lensFromParentToChild = Lens[Cooling, VariableValue[State.Symbol]](_.state)(a => _.copy(state = a)),
        access = calculated[State.Symbol](
          description = "Operational state.",
          historyKind = WithoutHistory,
          immediatePersistence = false
        )(State.ValueType)
      )
    }

    // --- Cooling ---
    def out = {
      // The PWM output is a percentage limited to 0 to 100 with one fractional digit, so a value
      // of 42.5 reads as 42.5 %.
      Child[Cooling,VariableValue[Double]](
        childReference = OutElement,
        lensFromParentToChild = Lens[Cooling,VariableValue[Double]](_.out)(a => _.copy(out = a)),
        access = writeable[Double](
          description = "Cooler PWM output value.",
          immediatePersistence = false,
          historyKind = WithoutHistory
        )(DoubleValueType).withEU(EngineeringUnit("%")).withRange(ValueRange(0d, 100d)).withFractionalDigits(1)
      )
    }

    /**
     * The scaling factor is also in percent, but its range of 0 to 20 is much narrower than that
     * of out.
     */
    def scaleOut = {
      Child[Cooling, VariableValue[Double]](
        childReference = ScaleOutElement,
        lensFromParentToChild = Lens[Cooling, VariableValue[Double]](_.scaleOut)(a => _.copy(scaleOut = a)),
        access = writeable[Double](
          description = "Scaling factor on cooler output to balance efficiency with heater.",
          immediatePersistence = false,
          historyKind = WithoutHistory
        )(DoubleValueType).withEU(EngineeringUnit("%")).withRange(ValueRange(0d, 20d)).withFractionalDigits(1)
      )
    }

    /**
     * The feed and return temperatures are calculated values in °C. Both share
     * DefaultTemperaturePVRange and one fractional digit, so they can be compared directly.
     */
    def tpvFeed = {
      Child[Cooling, VariableValue[Double]](
        childReference = TPVFeedElement,
        lensFromParentToChild = Lens[Cooling, VariableValue[Double]](_.tpvFeed)(a => _.copy(tpvFeed = a)),
        access = calculated[Double](
          description = "Temperature process value of coolant feed measured inside the manifold.",
          historyKind = WithoutHistory,
          immediatePersistence = false
        )(DoubleValueType).withEU(EngineeringUnit("°C")).withRange(DefaultTemperaturePVRange).withFractionalDigits(1)
      )
    }

    def tpvReturn = {
      Child[Cooling, VariableValue[Double]](
        childReference = TPVReturnElement,
        lensFromParentToChild = Lens[Cooling, VariableValue[Double]](_.tpvReturn)(a => _.copy(tpvReturn = a)),
        access = calculated[Double](
          description = "Temperature process value of coolant return measured inside the manifold.",
          historyKind = WithoutHistory,
          immediatePersistence = false
        )(DoubleValueType).withEU(EngineeringUnit("°C")).withRange(DefaultTemperaturePVRange).withFractionalDigits(1)
      )
    }

    /**
     * tMin is a writeable setpoint in °C bounded to -100 to 100 with one fractional digit; like
     * the other writeable entries, it is neither persisted immediately nor kept in history.
     */
    def tMin = {
      Child[Cooling, VariableValue[Double]](
        childReference = TMinElement,
        lensFromParentToChild = Lens[Cooling, VariableValue[Double]](_.tMin)(a => _.copy(tMin = a)),
        access = writeable[Double](
          description = "Minimum temperature setpoint of cooling element.",
          immediatePersistence = false,
          historyKind = WithoutHistory
        )(DoubleValueType).withEU(EngineeringUnit("°C")).withRange(ValueRange(-100d, 100d)).withFractionalDigits(1)
      )
    }
  }

}
