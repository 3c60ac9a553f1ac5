/*
 * Declares change callbacks for a recurring task's values, each given the old value, the new value
 * and the SubjectId of whoever made the change. Every method has an empty default body, so an
 * implementor overrides only the notifications it needs, and the others are silently ignored.
 */
package com.renvaro.controller.common.informationmodel.logic.maintenance

import com.renvaro.controller.common.informationmodel.auth.SubjectId
import com.renvaro.controller.common.informationmodel.symbollists.RecurringTaskResult.Symbol
import com.renvaro.controller.utils.unsigned.UInt
import org.joda.time.{DateTime, Duration}

trait OnRecurringTaskValuesChanged {
  def onItemNameChanged(oldValue: String, newValue: String, subjectId: SubjectId): Unit = {}
  def onCalendarEnabledChanged(oldValue: Boolean, newValue: Boolean, subjectId: SubjectId): Unit = {}
  def onCalendarLastChanged(oldValue: DateTime, newValue: DateTime, subjectId: SubjectId): Unit = {}
  def onCalendarIntervalChanged(oldValue: Duration, newValue: Duration, subjectId: SubjectId): Unit = {}
  def onCalendarReminderIntervalChanged(oldValue: Duration, newValue: Duration, subjectId: SubjectId): Unit = {}
  def onOperationCyclesEnabledChanged(oldValue: Boolean, newValue: Boolean, subjectId: SubjectId): Unit = {}
  def onOperationCyclesLastChanged(oldValue: UInt, newValue: UInt, subjectId: SubjectId): Unit = {}
  def onOperationCyclesIntervalChanged(oldValue: UInt, newValue: UInt, subjectId: SubjectId): Unit = {}
  def onOperationCyclesReminderIntervalChanged(oldValue: UInt, newValue: UInt, subjectId: SubjectId): Unit = {}
  def onEnabledChanged(oldValue: Boolean, newValue: Boolean, subjectId: SubjectId): Unit = {}
  def onAffectsQualificationChanged(oldValue: Boolean, newValue: Boolean, subjectId: SubjectId): Unit = {}
  /**
   * The last result arrives as a Symbol from the RecurringTaskResult symbol list, so both the old
   * and the new value are entries of that list.
   */
  def onLastResultChanged(oldValue: Symbol, newValue: Symbol, subjectId: SubjectId): Unit = {}
}
