/*
 * Turns changes to a recurring task's values into events and submits them through the implicit
 * event sink. The valuesChange handler has one callback per value kind. Each callback picks an
 * event definition and fills it with the task's itemName, the matching path from
 * recurringTaskValuesPath and the acting subject, then calls submit. The boolean callbacks share
 * two helpers that choose between an on event and an off event. The callbacks tied to operation
 * cycles emit nothing unless cycle names are configured; when they are, they add the plural cycle
 * name to each event.
 */
package com.renvaro.controller.common.informationmodel.logic.maintenance

import com.renvaro.controller.common.informationmodel.auth.SubjectId
import com.renvaro.controller.common.informationmodel.events._
import com.renvaro.controller.common.informationmodel.logic.maintenance.RecurringTaskChangeEvaluation.OnValuesChange
import com.renvaro.controller.common.informationmodel.structure.CanonicalPath
import com.renvaro.controller.utils.unsigned.UInt
import org.joda.time.Duration

/** Generates RecurringTask change events.
  *
  * @param eventSink the sink where generated events should be sent
  */
class RecurringTaskChangeEventsGenerator(
                                          val recurringTaskValuesPath:RecurringTaskValuesPath,
                                          cyclesSupport:Option[CycleNames]
                                          )(implicit eventSink: EventSink)
  extends RecurringTaskChangeEvaluation[RecurringTaskCache]
     {

  // the task is not used
  def this(task: RecurringTaskCache, recurringTaskValuesPath: RecurringTaskValuesPath, cyclesSupport: Option[CycleNames])
          (implicit eventSink: EventSink) = this(recurringTaskValuesPath, cyclesSupport)

  /**
   * Callback set handed to the evaluation base type. Every callback gets the changed task
   * implicitly and submits at most one event per call.
   */
  protected[this] val valuesChange = new OnValuesChange[RecurringTaskCache] {

    // oldValue is ignored; newValue alone selects the enabled or disabled event.
    override def onEnabledChanged(oldValue: Boolean, newValue: Boolean, subjectId: SubjectId)(implicit changedTask: RecurringTaskCache): Unit = {
      generateEnablerEvent(Events.recurringTaskEnabled, Events.recurringTaskDisabled,
        recurringTaskValuesPath.EnabledPath, newValue, subjectId, changedTask)
    }

    override def onAffectsQualificationChanged(oldValue: Boolean, newValue: Boolean, subjectId: SubjectId)(implicit changedTask: RecurringTaskCache): Unit = {
      generateEnablerEvent(Events.recurringTaskAffectsQualificationEnabled, Events.recurringTaskAffectsQualificationDisabled,
        recurringTaskValuesPath.AffectsQualificationPath, newValue, subjectId, changedTask)
    }

    override def onCalendarEnabledChanged(oldValue: Boolean, newValue: Boolean, subjectId: SubjectId)(implicit changedTask: RecurringTaskCache): Unit = {
      generateEnablerEvent(Events.recurringTaskCalendarEnabled, Events.recurringTaskCalendarDisabled,
        recurringTaskValuesPath.CalendarEnabledPath, newValue, subjectId, changedTask)
    }

    // Goes through the cycle-aware helper, so with cyclesSupport None this toggle produces no
    // event.
    override def onOperationCyclesEnabledChanged(oldValue: Boolean, newValue: Boolean, subjectId: SubjectId)(implicit changedTask: RecurringTaskCache): Unit = {
      generateEnablerCycleEvent(Events.recurringTaskCyclesEnabled, Events.recurringTaskCyclesDisabled,
        recurringTaskValuesPath.OperationCyclesEnabledPath, newValue, subjectId, changedTask)
    }

    override def onCalendarIntervalChanged(oldValue: Duration, newValue: Duration, subjectId: SubjectId)(implicit changedTask: RecurringTaskCache): Unit = {
      // Unlike the cycle callbacks, calendar interval changes emit an event whether or not cycle
      // names are configured.
      Events.recurringTaskCalendarIntervalChanged(changedTask.itemName, oldValue, newValue, recurringTaskValuesPath.CalendarIntervalPath, Some(subjectId))
        .submit()
    }

    override def onCalendarReminderDueIntervalChanged(oldValues: Seq[Duration], newValues: Seq[Duration], subjectId: SubjectId)(implicit changedTask: RecurringTaskCache): Unit = {
      // The plural event, carrying both whole sequences, is used unless both sides hold exactly
      // one interval. Old Seq(7 days) and new Seq(7 days, 1 day) have sizes 1 and 2, so the plural
      // event is sent. An empty side also takes this branch, which means head is never called on
      // an empty sequence.
      if (Seq(oldValues, newValues) exists (_.size != 1)) {
        Events.recurringTaskCalendarReminderIntervalsChanged(changedTask.itemName, oldValues, newValues, recurringTaskValuesPath.CalendarReminderIntervalPath, Some(subjectId))
          .submit()
      } else {
        // Reached only when each sequence has exactly one element, so both head calls succeed.
        Events.recurringTaskCalendarReminderIntervalChanged(changedTask.itemName, oldValues.head, newValues.head, recurringTaskValuesPath.CalendarReminderIntervalPath, Some(subjectId))
          .submit()
      }
    }

    override def onOperationCyclesIntervalChanged(oldValue: UInt, newValue: UInt, subjectId: SubjectId)(implicit changedTask: RecurringTaskCache): Unit = {
      // With cyclesSupport None the change is dropped silently. With Some, the cycle's plural name
      // becomes the event's second argument.
      cyclesSupport.foreach{cycle =>
        Events.recurringTaskOperationCyclesIntervalChanged(changedTask.itemName, cycle.plural, oldValue, newValue, recurringTaskValuesPath.OperationCyclesIntervalPath, Some(subjectId))
          .submit()
      }
    }

    override def onOperationCyclesReminderDueIntervalChanged(oldValues: Seq[UInt], newValues: Seq[UInt], subjectId: SubjectId)(implicit changedTask: RecurringTaskCache): Unit = {
      cyclesSupport.foreach{cycle =>
        // Applies the same one-versus-many rule as the calendar reminders, but only inside the
        // cyclesSupport guard.
        if (Seq(oldValues, newValues) exists (_.size != 1)) {
          Events.recurringTaskOperationCyclesReminderIntervalsChanged(changedTask.itemName, cycle.plural, oldValues, newValues, recurringTaskValuesPath.OperationCyclesReminderIntervalPath, Some(subjectId))
            .submit()
        } else {
          Events.recurringTaskOperationCyclesReminderIntervalChanged(changedTask.itemName, cycle.plural, oldValues.head, newValues.head, recurringTaskValuesPath.OperationCyclesReminderIntervalPath, Some(subjectId))
            .submit()
        }
      }
    }

    private def generateEnablerEvent(eventOn: EventDefinition1[String],
                                     eventOff: EventDefinition1[String],
                                     context: CanonicalPath,
                                     value: Boolean,
                                     subjectId: SubjectId,
                                     changedTask: RecurringTaskCache): Unit = {
      // true selects eventOn and false selects eventOff, so a call always submits exactly one of
      // the pair.
      val qual = if (value) eventOn else eventOff
      qual(changedTask.itemName, context, Some(subjectId)).submit()
    }

    private def generateEnablerCycleEvent(eventOn: EventDefinition2[String, String],
                                          eventOff: EventDefinition2[String, String],
                                          context: CanonicalPath,
                                          value: Boolean,
                                          subjectId: SubjectId,
                                          changedTask: RecurringTaskCache): Unit = {
      // Builds the event inside foreach, so the on/off choice and the submit happen only when
      // cycle names exist.
      cyclesSupport.foreach{cycle =>
        val qual = if (value) eventOn else eventOff
        qual(changedTask.itemName, cycle.plural, context, Some(subjectId)).submit()
      }

    }
  }
}

/**
 * Factories that mirror the two constructors.
 */
object RecurringTaskChangeEventsGenerator {

  /**
   * Delegates to the two-argument apply, so the task parameter has no effect on the generator
   * built here.
   */
  def apply(task: RecurringTaskCache, recurringTaskValuesPath: RecurringTaskValuesPath, cyclesSupport:Option[CycleNames])
           (implicit eventSink: EventSink): RecurringTaskChangeEventsGenerator
  = apply(recurringTaskValuesPath, cyclesSupport)

  /**
   * The returned generator keeps the given path set and cycle names for every later callback and
   * captures the event sink from implicit scope.
   */
  def apply(recurringTaskValuesPath: RecurringTaskValuesPath, cyclesSupport:Option[CycleNames])
           (implicit
            eventSink: EventSink
          ): RecurringTaskChangeEventsGenerator
  = new RecurringTaskChangeEventsGenerator(recurringTaskValuesPath, cyclesSupport)
}
