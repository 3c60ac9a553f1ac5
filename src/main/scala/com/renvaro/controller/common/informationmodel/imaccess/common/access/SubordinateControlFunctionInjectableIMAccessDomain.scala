/*
 * Provides an injectable control-function domain whose subordinate-function lens and PV/SP
 * settings arrive as constructor parameters. It builds one DefaultChildren from those parameters
 * and republishes its four child values as final fields, so callers reach PV, SP, RecentlyUsedSPs
 * and State directly on the domain.
 */
package com.renvaro.controller.common.informationmodel.imaccess.common.access

import com.renvaro.controller.common.informationmodel.imaccess.common.data.SubordinateControlFunction
import com.renvaro.controller.common.informationmodel.patterns.ControlFunctionPattern
import com.renvaro.controller.common.informationmodel.EngineeringUnit
import com.renvaro.controller.common.informationmodel.imaccess.IMAccessV2
import com.renvaro.controller.common.informationmodel.symbollists.{State => StateList}
import com.renvaro.controller.common.informationmodel.variables.HistoryKind
import com.renvaro.controller.utils.constraint.ValueRange
import monocle.Lens

abstract class SubordinateControlFunctionInjectableIMAccessDomain[RootData, ParentData0, CF](
    domainDescription: String,
    val cfLens: Lens[CF, SubordinateControlFunction],
    val fractionalDigits: Option[Int],
    val engineeringUnit: EngineeringUnit,
    val range: ValueRange[Double],
    val historyKind: HistoryKind[Double])
  extends IMAccessV2.InjectableDomain[RootData, ParentData0, CF](domainDescription, ControlFunctionPattern)
  with SubordinateControlFunctionIMAccessDomain[RootData, CF] {

  /**
   * Built once at construction. The constructor vals it reads are already set, because class
   * parameters are initialized before the class body runs.
   */
  override protected[this] val defaultChildren: DefaultChildren = DefaultChildren(cfLens, fractionalDigits, engineeringUnit, range, historyKind)

  /**
   * These fields must stay below defaultChildren, because vals initialize in declaration order and
   * an earlier read would see null.
   */
  final val PV: ChildValue[Double] = defaultChildren.PV
  final val SP: ChildValue[Double] = defaultChildren.SP
  final val RecentlyUsedSPs: ChildValue[Seq[Double]] = defaultChildren.RecentlyUsedSPs
  final val State: ChildValue[StateList.Symbol] = defaultChildren.State
}
