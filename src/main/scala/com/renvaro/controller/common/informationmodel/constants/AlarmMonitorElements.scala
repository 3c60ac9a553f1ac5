/*
 * Supplies the child names used under an alarm monitor node. The four limit names come from the
 * names of the matching Alarm.State symbols. Each limit also has an offset child and a
 * relative-default child, whose names are built by appending a suffix to the string form of the
 * limit element. pathElementForState maps an alarm state back to its limit element, and covers
 * only the four limit states.
 */
package com.renvaro.controller.common.informationmodel.constants

import com.renvaro.controller.common.informationmodel.structure.{ChildReference, PathElement}
import com.renvaro.controller.common.informationmodel.symbollists.Alarm

object AlarmMonitorElements {

  /**
   * These suffixes must stay declared above the derived vals below. Object fields initialize in
   * order, so a suffix declared later would still be null when the helpers run, and the name would
   * end in "null".
   */
  private[this] val Offset : String = "Offset"
  private[this] val RelativeDefault : String = "RelativeDefault"

  /**
   * alarmOffsetElement("WarnLow") yields ChildReference("WarnLowOffset"); the relative-default
   * helper works the same way with "RelativeDefault".
   */
  def alarmOffsetElement(baseElemName : String) = ChildReference(baseElemName+Offset)
  def alarmRelativeDefaultElement(baseElemName : String) = ChildReference(baseElemName+RelativeDefault)

  val AlarmMonitorElement : ChildReference = ChildReference("AlarmMonitor")

  val MinimumOffsetElement : ChildReference = ChildReference("MinimumOffset")
  val WarnLowElement : ChildReference = ChildReference(Alarm.State.WarnLow.name)
  val WarnHighElement : ChildReference = ChildReference(Alarm.State.WarnHigh.name)
  val AlarmLowElement : ChildReference = ChildReference(Alarm.State.AlarmLow.name)
  val AlarmHighElement : ChildReference = ChildReference(Alarm.State.AlarmHigh.name)

  val WarnLowOffsetElement : ChildReference = alarmOffsetElement(WarnLowElement.toString)
  val WarnHighOffsetElement : ChildReference = alarmOffsetElement(WarnHighElement.toString)
  val AlarmLowOffsetElement : ChildReference = alarmOffsetElement(AlarmLowElement.toString)
  val AlarmHighOffsetElement : ChildReference = alarmOffsetElement(AlarmHighElement.toString)

  val WarnLowRelativeDefaultElement : ChildReference = alarmRelativeDefaultElement(WarnLowElement.toString)
  val WarnHighRelativeDefaultElement : ChildReference = alarmRelativeDefaultElement(WarnHighElement.toString)
  val AlarmLowRelativeDefaultElement : ChildReference = alarmRelativeDefaultElement(AlarmLowElement.toString)
  val AlarmHighRelativeDefaultElement : ChildReference = alarmRelativeDefaultElement(AlarmHighElement.toString)

  val TargetElement : ChildReference = ChildReference("Target")
  val DelayExtensionElement : ChildReference = ChildReference("DelayExtension")
  val DelayElement : ChildReference = ChildReference("Delay")
  val RemoteDelayElement : ChildReference = ChildReference("RemoteDelay")
  val RateElement : ChildReference = ChildReference("Rate")
  val DecreaseRateElement : ChildReference = ChildReference("DecreaseRate")

  val AlarmDelayElement : ChildReference = ChildReference("AlarmDelay")
  val RemoteAlarmDelayElement : ChildReference = ChildReference("RemoteAlarmDelay")

  /**
   * Idle and any state other than the four limits return None, so callers must handle the absent
   * case rather than expect a path element for every state.
   */
  def pathElementForState(state: Alarm.State.Symbol) : Option[PathElement] = state match {
    case Alarm.State.WarnLow => Some(WarnLowElement)
    case Alarm.State.WarnHigh => Some(WarnHighElement)
    case Alarm.State.AlarmLow => Some(AlarmLowElement)
    case Alarm.State.AlarmHigh => Some(AlarmHighElement)
    case Alarm.State.Idle => None // TODO Should be: error, since the idle state doesnt have limits
    case _ => None // TODO Should be: error, since the given state is not available
  }
}
