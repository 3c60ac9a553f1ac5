package com.renvaro.controller.common.informationmodel.logic.alarm.immutable

import com.renvaro.controller.common.informationmodel.constants.AlarmMonitorElements._
import com.renvaro.controller.common.informationmodel.structure.ChildReference
import com.renvaro.controller.common.informationmodel.variables.NumericValueType

import scala.collection.breakOut
import scala.math.Ordering.Implicits._

/** Container for alarm limits.
  * Holds either all four alarm limits or a subset of those.
  * Alarm limit ranges are modelled as seen in picture below.
  *
  * <pre>
  * High alarm   ^
  *              | ALARM range
  *              v
  * High-warn -> ^
  *              | WARN range
  *              v
  * Low-warn  -> ^
  *              |NORMAL range
  *              |
  *              |
  *              |
  *              ^
  *              | WARN range
  *              v
  * Low-alarm -> ^
  *              | ALARM range
  *              v
  * </pre>
  *
  * hence ensure that alarm values are logically consistent by definition.
  *
  * @param highAlarm the upper bound of alarm. [[scala.None]] if not defined.
  * @param highWarn the upper warn limit. [[scala.None]] if not defined.
  * @param lowWarn the lower warn limit. [[scala.None]] if not defined.
  * @param lowAlarm the lower alarm limit. [[scala.None]] if not defined.
  * @tparam A specific numeric type (e.g. Int, Double,...)
  */

case class AlarmLimits[A: NumericValueType](highAlarm: Option[A], highWarn: Option[A], lowWarn: Option[A], lowAlarm: Option[A]) {
  /**
   * Brings the Ordering of A into implicit scope so that the >= and < operators from
   * Ordering.Implicits compile for A.
   */
  implicit val numeric = implicitly[NumericValueType[A]].numeric

  // assert at least one alarm is defined
  require(highAlarm.isDefined ||
          highWarn.isDefined ||
          lowWarn.isDefined ||
          lowAlarm.isDefined, "At least one alarm MUST be defined for alarm monitoring.")

  // assert alarm values are logically consistent
  // that is any 'higher' alarm's value MUST be greater than or equal to any 'lower' alarm's value.
  require((highAlarm.toSeq ++ highWarn ++ lowWarn ++ lowAlarm)
          .sliding(2).forall {
            // Only defined limits are compared, so gaps are skipped: highAlarm 10, highWarn None,
            // lowWarn 5 checks 10 >= 5. Equal neighbours are accepted.
            case Seq(left, right) => left >= right
            // A single defined limit yields one window of one element, which is always consistent.
            case Seq(_) => true
            // Cannot occur once the first require has ensured at least one limit is defined.
            case Seq() => true
            case _ => false
          },
    "Alarm values must follow alarm limit rules. " +
    "That is 'higher' alarms MUST be greater than or equal 'lower' alarms. " +
    "However, the following values violate this rule: " +
      (
        highAlarm.map(AlarmHighElement -> _).toSeq ++
        highWarn.map(WarnHighElement -> _) ++
        lowWarn.map(WarnLowElement -> _) ++
        lowAlarm.map(AlarmLowElement -> _)
      )
        .sliding(2)
        .collect{case Seq((left,leftValue), (right,rightValue)) if leftValue < rightValue =>
                    // Only adjacent defined limits are reported, matching the pairs checked above;
                    // the message is built only when the check fails.
                    s" ==> 'higher' bound ${left} has smaller value than 'lower' bound " +
                    s"${right} => (${leftValue} < ${rightValue}) |"}
        .mkString
      )

  /**
   * Holds only defined limits, so apply returns None both for undefined limits and for unrelated
   * elements.
   */
  private[this] val limitByName:Map[ChildReference, A] = {
    def mapFromOption(key:ChildReference, valueOpt:Option[A]):Map[ChildReference, A] =
      valueOpt.toSeq.map(key -> _)(breakOut)

    // The four keys are distinct, so no entry overwrites another.
    mapFromOption(AlarmHighElement, highAlarm) ++
      mapFromOption(WarnHighElement, highWarn) ++
      mapFromOption(WarnLowElement, lowWarn) ++
      mapFromOption(AlarmLowElement, lowAlarm)
  }

  /** @return list of defined alarm elements. Hence limits are defined for these elements.
    */
  def limitChildReferenes:Seq[ChildReference] = limitByName.keys.toVector

  /** Provide the alarm limit for element
    *
    * @param element alarm element for which limit should be returned.
    * @return limit for alarm element
    */
  def apply(element:ChildReference) = limitByName.get(element)
}
