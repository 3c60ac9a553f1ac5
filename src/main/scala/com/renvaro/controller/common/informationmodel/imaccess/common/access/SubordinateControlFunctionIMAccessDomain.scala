/*
 * Builds the standard child variables of a subordinate control function for an IMAccessV2 domain
 * whose CF data holds a SubordinateControlFunction. DefaultChildren takes a lens from CF to that
 * function, plus display and range settings. It composes that lens with per-field lenses, derives
 * metadata for each child, and bundles state, process value, setpoint and recently used setpoints
 * into one Children value. Implementing domains supply defaultChildren and expose its members.
 */
package com.renvaro.controller.common.informationmodel.imaccess.common.access

import com.renvaro.controller.common.informationmodel.constants.FunctionSubElements.{PVElement, RecentlyUsedSPElement, SPElement, StateElement}
import com.renvaro.controller.common.informationmodel.imaccess.common.data.SubordinateControlFunction
import com.renvaro.controller.common.informationmodel.EngineeringUnit
import com.renvaro.controller.common.informationmodel.imaccess.IMAccessV2
import com.renvaro.controller.common.informationmodel.symbollists.{State => StateList}
import com.renvaro.controller.common.informationmodel.variables.{DefaultVariableMetadata, HistoryKind, RejectionPolicy, ValueType, WithoutHistory}
import com.renvaro.controller.utils.constraint.ValueRange
import com.renvaro.controller.utils.lenses.UtilityLenses.ReadOnlyLens
import com.renvaro.controller.common.informationmodel.variables.VariableMetadata.Defaults._
import com.renvaro.controller.common.informationmodel.imaccess.VariableMetaDataDefaults
import com.renvaro.controller.common.informationmodel.variables.VariableMetadata
import monocle.Lens

trait SubordinateControlFunctionIMAccessDomain[RootData, CF] { this: IMAccessV2.Domain[RootData, CF] =>
  /**
   * The unit, range, digits and history kind given here reach only PV and SP; State and
   * RecentlyUsedSPs do not use them.
   */
  protected[this] final case class DefaultChildren(cfLens: Lens[CF, SubordinateControlFunction],
                                                   fractionalDigits: Option[Int],
                                                   engineeringUnit: EngineeringUnit,
                                                   range: ValueRange[Double],
                                                   historyKind: HistoryKind[Double]) {
    val pvMetadata: DefaultVariableMetadata[Double] =
      VariableMetadata(
        "Process value.",
        engineeringUnit,
        range,
        Delta,
        fractionalDigits,
        immediatePersistence = false,
        ValidationPolicy,
        writeable = false,
        historyKind,
        None
      )(ValueType.DoubleValueType)
    /**
     * SP inherits unit, range, Delta, digits, persistence, validation and history from pvMetadata.
     * Only the description and writeability differ, so SP is the one writeable numeric child.
     */
    val spMetadata: DefaultVariableMetadata[Double] = pvMetadata.copy(description = "Setpoint value.", writeable = true)
    /**
     * State metadata comes from the IIM defaults, with no history and no immediate persistence.
     */
    val stateMetadata: DefaultVariableMetadata[StateList.Symbol] = VariableMetaDataDefaults.copyFromIIM("State.", WithoutHistory, immediatePersistence = false)(StateList.ValueType)
    val PV: ChildValue[Double] = ChildValue(PVElement)(cfLens.composeLens(SubordinateControlFunction.Lenses.pv),
      pvMetadata
    )
    val SP: ChildValue[Double] = ChildValue(SPElement)(cfLens.composeLens(SubordinateControlFunction.Lenses.sp),
      spMetadata
    )
    /**
     * ReadOnlyLens exposes the sequence for reading only. Its metadata names only non-writeability
     * and RejectionPolicy validation and leaves every other setting at its default.
     */
    val RecentlyUsedSPs: ChildValue[Seq[Double]] = ChildValue(RecentlyUsedSPElement)(cfLens.composeLens(ReadOnlyLens(_.recentlyUsedSPs)),
      VariableMetadata(
        writeable = false,
        validation = RejectionPolicy
      )(ValueType.seqValueTypeOf(ValueType.DoubleValueType))
    )
    val State: ChildValue[StateList.Symbol] = ChildValue(StateElement)(
      cfLens.composeLens(ReadOnlyLens(_.state)),
      stateMetadata
    )
    /**
     * Groups the four children in the order State, PV, SP, RecentlyUsedSPs.
     */
    val children: Children = Children(
      State, PV, SP, RecentlyUsedSPs
    )
  }
  protected[this] def defaultChildren: DefaultChildren
}
