/*
 * Describes a Stirrer Control's agitation as an information-model domain. `domain` wraps the list
 * from `Children.all` under the agitation pattern type for one position. Each child pairs an
 * element reference with a lens into `StirrerControl` and an access definition. The access marks
 * the child as writeable or calculated and sets its value type, unit, range, fractional digits,
 * history kind and persistence. Every member is a def, so each call builds new child and domain
 * values.
 */
package com.valsavel.bpc.hal.access.mainboard.partition.sc

import com.renvaro.controller.common.informationmodel.EngineeringUnit
import com.renvaro.controller.common.informationmodel.constants.{BaseElements, FunctionElements, FunctionSubElements}
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Domain
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Domain.Child
import com.renvaro.controller.common.informationmodel.symbollists.{Cmd, State}
import com.renvaro.controller.common.informationmodel.variables.ValueType.DoubleValueType
import com.renvaro.controller.common.informationmodel.variables._
import com.renvaro.controller.utils.constraint.ValueRange
import com.renvaro.controller.utils.lenses.UtilityLenses.Simple
import com.valsavel.bpc.hal.access.{ExtensionAccess, ValueAccess}
import com.valsavel.bpc.hal.access.ValueAccess.ValueAccessOps
import com.valsavel.bpc.hal.api.elements.SCElements
import com.valsavel.bpc.hal.api.patterntypes.HalExtensionPatterns
import com.valsavel.bpc.hal.components.mainboard.partition.StirrerControl
import com.valsavel.bpc.hardware.constants.RangeConstant
import com.valsavel.bpc.realm.Position
import com.valsavel.bpc.symbollists.{Direction, MotorType}
import monocle.macros.GenLens

object AgitationAccess {

  /**
   * Builds the agitation domain for one position; the position matters only for the internal link
   * that `Children.all` places first.
   */
  def domain(position : Position) = {
    Domain(
      patternType = HalExtensionPatterns.AgitationPatternType,
      domainDescription = "The extension mirroring the internal model of Stirrer Control Agitation.",
      children = Children.all(position)
    )
  }

  /**
   * Child definitions; apart from the link in `all`, none of them depends on the position.
   */
  object Children {

    /**
     * Twelve entries: a link to the agitation element of the first numbered element under the
     * position's tsc path, then the eleven value children below in this order.
     */
    def all(position: Position): Seq[Domain.Child[StirrerControl, _]] = Seq(
      ExtensionAccess.internalLink(position.tscPath / BaseElements.numberedElement(1) / FunctionElements.AgitationElement),
      motorType,
      cmd,
      state,
      nsp,
      npv,
      nMin,
      nMax,
      dirSP,
      dirPV,
      torque,
      powerConsumption
    )

    /**
     * Calculated motor type without history. The lens is built from the `motorType` getter and the
     * `withMotorType` method, not generated from a field.
     */
    def motorType: Domain.Child[StirrerControl, VariableValue[MotorType.Symbol]] = Domain.Child(
      childReference = SCElements.MotorTypeElement,
      lensFromParentToChild = Simple[StirrerControl](_.motorType)(_.withMotorType(_)),
      access = ValueAccess.calculated(
        description = "Connected agitation motor type.",
        historyKind = WithoutHistory,
        immediatePersistence = false
      )(MotorType.ValueType)
    )

    /**
     * Writeable command symbol without history; the lens is generated directly on the `cmd` field.
     */
    def cmd : Domain.Child[StirrerControl, VariableValue[Cmd.Symbol]]= Child(
      childReference = FunctionSubElements.CmdElement,
      lensFromParentToChild = GenLens[StirrerControl](_.cmd),
      access = ValueAccess.writeable(
        description = "Controls the agitation operation.",
        immediatePersistence = false,
        historyKind = WithoutHistory
      )(Cmd.ValueType)
    )

    /**
     * Calculated generic state symbol, kept without history and not persisted immediately.
     */
    def state : Domain.Child[StirrerControl, VariableValue[State.Symbol]] = Child(
      childReference = FunctionSubElements.StateElement,
      lensFromParentToChild = GenLens[StirrerControl](_.state),
      access = ValueAccess.calculated(
        description = "The agitation's current generic state.",
        historyKind = WithoutHistory,
        immediatePersistence = false
      )(State.ValueType)
    )

    /**
     * Writeable speed setpoint in rpm, stored in the `sp` field. Together with `npv` it is one of
     * only two children with history available, and both use the AgitationSpeed range with zero
     * fractional digits.
     */
    def nsp : Domain.Child[StirrerControl, VariableValue[Double]] = Child(
      childReference = FunctionSubElements.SPElement,
      lensFromParentToChild = GenLens[StirrerControl](_.sp),
      access = ValueAccess.writeable(
        description = "Agitation speed (rpm) setpoint value.",
        immediatePersistence = false,
        historyKind = WithHistoryAvailable
      )(DoubleValueType).withEU(EngineeringUnit("rpm"))
        .withRange(RangeConstant.AgitationSpeed)
        .withFractionalDigits(0)
    )

    /**
     * Calculated measured speed in rpm. It is read through `pv` and set through `withPV` instead
     * of a generated lens, and uses the same range and whole-number display as `nsp`.
     */
    def npv : Domain.Child[StirrerControl, VariableValue[Double]] = Child(
      childReference = FunctionSubElements.PVElement,
      lensFromParentToChild = Simple[StirrerControl](_.pv)(_.withPV(_)),
      access = ValueAccess.calculated(
        description = "Actual agitation speed (rpm) process value.",
        historyKind = WithHistoryAvailable,
        immediatePersistence = false
      )(DoubleValueType).withEU(EngineeringUnit("rpm"))
        .withRange(RangeConstant.AgitationSpeed)
        .withFractionalDigits(0)
    )

    /**
     * Writeable lower speed bound in rpm within the AgitationSpeed range. Unlike `nsp` and `npv`,
     * it sets no fractional-digit count and keeps no history.
     */
    def nMin : Domain.Child[StirrerControl, VariableValue[Double]] = Child(
      childReference = SCElements.NMinElement,
      lensFromParentToChild = GenLens[StirrerControl](_.nMin),
      access = ValueAccess.writeable(
        description = "Minimum agitation setpoint value of connected motor.",
        immediatePersistence = false,
        historyKind = WithoutHistory
      )(DoubleValueType).withEU(EngineeringUnit("rpm")).withRange(RangeConstant.AgitationSpeed)
    )

    /**
     * Upper counterpart of `nMin`, with identical unit, range and access settings but a lens on
     * the `nMax` field.
     */
    def nMax : Domain.Child[StirrerControl, VariableValue[Double]] = Child(
      childReference = SCElements.NMaxElement,
      lensFromParentToChild = GenLens[StirrerControl](_.nMax),
      access = ValueAccess.writeable(
        description = "Maximum agitation setpoint value of connected motor.",
        immediatePersistence = false,
        historyKind = WithoutHistory
      )(DoubleValueType).withEU(EngineeringUnit("rpm")).withRange(RangeConstant.AgitationSpeed)
    )

    /**
     * Writeable direction setpoint using the `Direction` value type. It is the only child in this
     * list with `immediatePersistence` set to true.
     */
    def dirSP : Domain.Child[StirrerControl, VariableValue[Direction.Symbol]] = Child(
      childReference = SCElements.DirSPElement,
      lensFromParentToChild = GenLens[StirrerControl](_.dirSP),
      access = ValueAccess.writeable(
        description = "Agitation direction setpoint value: CW = 0, CCW = 1.",
        immediatePersistence = true,
        historyKind = WithoutHistory
      )(Direction.ValueType)
    )

    /**
     * Calculated measured direction with the same `Direction` value type as `dirSP`, kept without
     * history.
     */
    def dirPV : Domain.Child[StirrerControl, VariableValue[Direction.Symbol]] = Child(
      childReference = SCElements.DirPVElement,
      lensFromParentToChild = GenLens[StirrerControl](_.dirPV),
      access = ValueAccess.calculated(
        description = "Agitation direction actual process value: CW = 0, CCW = 1.",
        historyKind = WithoutHistory,
        immediatePersistence = false
      )(Direction.ValueType)
    )

    /**
     * Calculated torque in mNm within the AgitationTorque range, shown with one fractional digit.
     */
    def torque : Domain.Child[StirrerControl, VariableValue[Double]] = Child(
      childReference = SCElements.TorqueElement,
      lensFromParentToChild = GenLens[StirrerControl](_.torque),
      access = ValueAccess.calculated(
        description = "Actual mechanical agitation torque.",
        historyKind = WithoutHistory,
        immediatePersistence = false
      )(DoubleValueType).withEU(EngineeringUnit("mNm")).withRange(RangeConstant.AgitationTorque).withFractionalDigits(1)
    )

    /**
     * Calculated electrical power in W, read from the `ppv` field. Its range is given inline as 0
     * to 400 instead of coming from RangeConstant, and it is shown with one fractional digit.
     */
    def powerConsumption : Domain.Child[StirrerControl, VariableValue[Double]] = Child(
      childReference = SCElements.PowerConsumptionElement,
      lensFromParentToChild = GenLens[StirrerControl](_.ppv),
      access = ValueAccess.calculated(
        description = "Current electrical power consumption of the motor.",
        historyKind = WithoutHistory,
        immediatePersistence = false
      )(DoubleValueType).withEU(EngineeringUnit("W")).withRange(ValueRange(0d, 400d)).withFractionalDigits(1)
    )

  }

}
