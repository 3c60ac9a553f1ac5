/*
 * Turns an old and a new snapshot of a recurring task, plus the map of changed variables, into
 * calls on an OnValuesChange listener. evaluateTaskChange walks the change map and matches each
 * key to a field's path. It fires that field's callback only when the two snapshots really differ,
 * passing the change's subjectId and the new task as the implicit origin. The two
 * reminder-interval sequences are compared once after the walk. The companion's tuple enrichments
 * do the old/new comparisons.
 */
package com.renvaro.controller.common.informationmodel.logic.maintenance

import com.renvaro.controller.common.informationmodel.auth.SubjectId
import com.renvaro.controller.common.informationmodel.device.AbstractRecurringTask
import com.renvaro.controller.common.informationmodel.structure.{CanonicalPath, Path}
import com.renvaro.controller.common.informationmodel.symbollists.RecurringTaskResult
import com.renvaro.controller.common.informationmodel.variables.VariableValue
import com.renvaro.controller.utils.unsigned.UInt
import org.joda.time.{DateTime, Duration}
import RecurringTaskChangeEvaluation._

object RecurringTaskChangeEvaluation {
  /**
   * Every callback defaults to doing nothing, so an implementation overrides only the fields it
   * reacts to; each gets old value, new value, the acting subject and, implicitly, the task after
   * the change.
   */
  trait OnValuesChange[RT <: AbstractRecurringTask] {

    def onItemNameChanged(oldValue: String, newValue: String, subjectId: SubjectId)(implicit originTask: RT): Unit = {}
    def onCalendarEnabledChanged(oldValue: Boolean, newValue: Boolean, subjectId: SubjectId)(implicit originTask: RT): Unit = {}
    def onCalendarLastChanged(oldValue: DateTime, newValue: DateTime, subjectId: SubjectId)(implicit originTask: RT): Unit = {}
    def onCalendarIntervalChanged(oldValue: Duration, newValue: Duration, subjectId: SubjectId)(implicit originTask: RT): Unit = {}
    def onCalendarReminderDueIntervalChanged(oldValue: Seq[Duration], newValue: Seq[Duration], subjectId: SubjectId)(implicit originTask: RT): Unit = {}
    def onOperationCyclesEnabledChanged(oldValue: Boolean, newValue: Boolean, subjectId: SubjectId)(implicit originTask: RT): Unit = {}
    def onOperationCyclesLastChanged(oldValue: UInt, newValue: UInt, subjectId: SubjectId)(implicit originTask: RT): Unit = {}
    def onOperationCyclesIntervalChanged(oldValue: UInt, newValue: UInt, subjectId: SubjectId)(implicit originTask: RT): Unit = {}
    def onOperationCyclesReminderDueIntervalChanged(oldValue: Seq[UInt], newValue: Seq[UInt], subjectId: SubjectId)(implicit originTask: RT): Unit = {}
    def onEnabledChanged(oldValue: Boolean, newValue: Boolean, subjectId: SubjectId)(implicit originTask: RT): Unit = {}
    def onAffectsQualificationChanged(oldValue: Boolean, newValue: Boolean, subjectId: SubjectId)(implicit originTask: RT): Unit = {}
    def onLastResultChanged(oldValue: RecurringTaskResult.Symbol, newValue: RecurringTaskResult.Symbol, subjectId: SubjectId)(implicit originTask: RT): Unit = {}
  }

  private[maintenance] implicit class TupleOptionOps[A,B](val tuple: (Option[A], Option[B])) extends AnyVal {
    /**
     * Yields only when both sides are defined and unequal: (Some(3), Some(5)) gives Some((3, 5)),
     * while (Some(3), Some(3)), (None, Some(5)) and (Some(3), None) all give None.
     */
    def compare: Option[(A,B)] = {
      for {
        a <- tuple._1
        b <- tuple._2 if a != b
      } yield (a,b)
    }

    /**
     * The subject comes from the change at path1 if present, else from path2; with neither path in
     * changes the result is None even when the values differ.
     */
    def compareWithSubject(path1: CanonicalPath, path2: CanonicalPath, changes: Map[Path, VariableValue[_]]): Option[(A,B,SubjectId)] = {
      for {
        (oldValue,newValue) <- compare
        // subject of the change at path1, else the one at path2
        subjectId <- changes.get(path1).fold(changes.get(path2).map(_.subjectId))(v => Some(v.subjectId))
      } yield (oldValue,newValue,subjectId)
    }
  }

  /**
   * For sequences an empty side is an ordinary value, not an absence.
   */
  private[maintenance] implicit class TupleSequenceOps[A,B](val tuple: (Seq[A], Seq[B])) extends AnyVal {
    /**
     * Any difference counts, including length, so (Seq(1, 2), Seq(1)) and (Seq(), Seq(1)) both
     * yield Some.
     */
    def compare: Option[(Seq[A],Seq[B])] = if ( tuple._1 != tuple._2 )
      Some(tuple._1 -> tuple._2)
    else
      None

    def compareWithSubject(path1: CanonicalPath, path2: CanonicalPath, changes: Map[Path, VariableValue[_]]): Option[(Seq[A],Seq[B],SubjectId)] = {
      for {
        (oldValue,newValue) <- compare
        // subject of the change at path1, else the one at path2
        subjectId <- changes.get(path1).fold(changes.get(path2).map(_.subjectId))(v => Some(v.subjectId))
      } yield (oldValue,newValue,subjectId)
    }
  }
}

private[maintenance] trait RecurringTaskChangeEvaluation[RT <: AbstractRecurringTask] {
  /**
   * Its members serve as stable-identifier patterns in evaluateTaskChange, so this must stay a val
   * for those matches to compile.
   */
  val recurringTaskValuesPath: RecurringTaskValuesPath

  protected[this] val valuesChange: OnValuesChange[RT]

  /**
   * Callbacks fire in the iteration order of changes, then the operation-cycles reminder, then the
   * calendar reminder. Map keys are unique, so each path fires at most one callback per call.
   */
  def evaluateTaskChange(oldTask: RT, newTask: RT, changes: Map[Path,VariableValue[_]]): Unit = {
    // Passed as originTask to every callback, so listeners see the task after the change.
    implicit val rt = newTask

    changes foreach {
      // Plain fields are compared in the guard; equal values fire nothing.
      case (recurringTaskValuesPath.ItemNamePath, v) if oldTask.itemName != newTask.itemName =>
        valuesChange.onItemNameChanged(oldTask.itemName, newTask.itemName, v.subjectId)

      case (recurringTaskValuesPath.CalendarEnabledPath, v) if oldTask.calendarEnabled != newTask.calendarEnabled =>
        valuesChange.onCalendarEnabledChanged(oldTask.calendarEnabled, newTask.calendarEnabled, v.subjectId)

      // Optional fields go through compare, so a value set for the first time or cleared fires no
      // callback.
      case (recurringTaskValuesPath.CalendarLastPath, v) =>
        (oldTask.calendarLastOpt, newTask.calendarLastOpt).compare foreach { case (oldValue, newValue) =>
            valuesChange.onCalendarLastChanged(oldValue, newValue, v.subjectId)
        }

      case (recurringTaskValuesPath.CalendarIntervalPath, v) =>
        (oldTask.calendarIntervalOpt, newTask.calendarIntervalOpt).compare foreach { case (oldValue, newValue) =>
            valuesChange.onCalendarIntervalChanged(oldValue, newValue, v.subjectId)
        }

      case (recurringTaskValuesPath.OperationCyclesEnabledPath, v) if oldTask.operationCyclesEnabled != newTask.operationCyclesEnabled =>
        valuesChange.onOperationCyclesEnabledChanged(oldTask.operationCyclesEnabled, newTask.operationCyclesEnabled, v.subjectId)

      case (recurringTaskValuesPath.OperationCyclesLastPath, v) =>
        (oldTask.operationCyclesLastOpt, newTask.operationCyclesLastOpt).compare foreach { case (oldValue, newValue) =>
            valuesChange.onOperationCyclesLastChanged(oldValue, newValue, v.subjectId)
        }

      case (recurringTaskValuesPath.OperationCyclesIntervalPath, v) =>
        (oldTask.operationCyclesIntervalOpt, newTask.operationCyclesIntervalOpt).compare foreach { case (oldValue, newValue) =>
            valuesChange.onOperationCyclesIntervalChanged(oldValue, newValue, v.subjectId)
        }

      case (recurringTaskValuesPath.AffectsQualificationPath, v) if oldTask.affectsQualification != newTask.affectsQualification =>
        valuesChange.onAffectsQualificationChanged(oldTask.affectsQualification, newTask.affectsQualification, v.subjectId)

      case (recurringTaskValuesPath.EnabledPath, v) if oldTask.enabled != newTask.enabled =>
        valuesChange.onEnabledChanged(oldTask.enabled, newTask.enabled, v.subjectId)

      case (recurringTaskValuesPath.LastResultPath, v) =>
        (oldTask.lastResult, newTask.lastResult).compare foreach { case (oldValue, newValue) =>
            valuesChange.onLastResultChanged(oldValue, newValue, v.subjectId)
        }

      // Also catches failed guards, which would otherwise throw MatchError, and both
      // reminder-interval paths, which are handled after the loop.
      case (_, _) => /* ignore */
    }

    (oldTask.cyclesReminderDueInterval, newTask.cyclesReminderDueInterval).compareWithSubject(recurringTaskValuesPath.OperationCyclesReminderIntervalPath, recurringTaskValuesPath.OperationCyclesIntervalPath, changes) foreach { case (oldValue, newValue, subjectId) =>
      // With no entry at the cycles reminder path, the subject comes from the cycles interval
      // path, so a differing reminder sequence is still reported when only the interval was
      // written.
      valuesChange.onOperationCyclesReminderDueIntervalChanged(oldValue, newValue, subjectId)
    }

    (oldTask.calendarReminderDueInterval, newTask.calendarReminderDueInterval).compareWithSubject(recurringTaskValuesPath.CalendarReminderIntervalPath, recurringTaskValuesPath.CalendarIntervalPath, changes) foreach { case (oldValue, newValue, subjectId) =>
      // Same scheme for the calendar reminder, falling back to the calendar interval path.
      valuesChange.onCalendarReminderDueIntervalChanged(oldValue, newValue, subjectId)
    }
  }

}
