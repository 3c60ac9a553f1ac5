package com.renvaro.controller.common.informationmodel.logic.alarm

import com.renvaro.controller.common.informationmodel.constants.AlarmMonitorElements._
import com.renvaro.controller.common.informationmodel.constants.FunctionSubElements
import com.renvaro.controller.common.informationmodel.structure.{CanonicalPath, Path}

/**
 * The information model paths an alarm monitor of one function works with: the alarm monitor's
 * own elements below `alarmPath` and the function's elements below `functionPath`.
 *
 * Lazy, so they are built once the implementing class has set both base paths.
 */
trait AlarmPaths {

  protected[this] def functionPath: Path

  protected[this] def alarmPath: Path

  lazy val AlarmPath: CanonicalPath = alarmPath.canonicalized
  lazy val AlarmStatePath: CanonicalPath = (alarmPath / FunctionSubElements.StateElement).canonicalized
  lazy val AlarmEnabledPath: CanonicalPath = (alarmPath / FunctionSubElements.EnabledElement).canonicalized
  lazy val AlarmDelayPath: CanonicalPath = (alarmPath / DelayElement).canonicalized
  /** High alarm, high warn, low warn, low alarm. */
  lazy val AlarmLimitPaths: Seq[CanonicalPath] =
    Seq(AlarmHighElement, WarnHighElement, WarnLowElement, AlarmLowElement).map(e => (alarmPath / e).canonicalized)
  lazy val AlarmOffsetPaths: Seq[CanonicalPath] =
    Seq(AlarmHighOffsetElement, WarnHighOffsetElement, WarnLowOffsetElement, AlarmLowOffsetElement).map(e => (alarmPath / e).canonicalized)
  lazy val AlarmTimerCmdPath: CanonicalPath = (alarmPath / FunctionSubElements.TimerFunctionElement / FunctionSubElements.CmdElement).canonicalized
  lazy val AlarmTimerSpPath: CanonicalPath = (alarmPath / FunctionSubElements.TimerFunctionElement / FunctionSubElements.SPElement).canonicalized
  lazy val ChangeRatePath: CanonicalPath = (alarmPath / RateElement).canonicalized
  lazy val DecreaseRatePath: CanonicalPath = (alarmPath / DecreaseRateElement).canonicalized

  lazy val FunctionSpPath: CanonicalPath = (functionPath / FunctionSubElements.SPElement).canonicalized
  lazy val FunctionPvPath: CanonicalPath = (functionPath / FunctionSubElements.PVElement).canonicalized
  lazy val FunctionStatePath: CanonicalPath = (functionPath / FunctionSubElements.StateElement).canonicalized
  lazy val FunctionEnabledPath: CanonicalPath = (functionPath / FunctionSubElements.EnabledElement).canonicalized
}
