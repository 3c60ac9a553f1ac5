package com.renvaro.controller.persistence.eventlog

import com.renvaro.controller.common.informationmodel.events.Priority
import com.renvaro.controller.common.informationmodel.events.query._
import com.renvaro.controller.common.informationmodel.structure.CanonicalPath
import com.renvaro.controller.common.informationmodel.symbollists.EventVisibility
import com.renvaro.controller.persistence.{PersistenceComponent, Isos}
import com.renvaro.controller.persistence.implementation.slick.{SlickHelperMethodsComponent, SQLiteSlickComponent}

trait SlickEventLogPersistenceSchema extends SlickHelperMethodsComponent {
  _: SQLiteSlickComponent with PersistenceComponent with EventLogPersistenceComponent =>

  import driver.api._
  import Isos.Implicits._

  final class UnsupportedPriorityComparision(detailMessage: String) extends IllegalArgumentException(detailMessage)


  
  /**
   * Defined only for the procedural-context field, so tuples for other fields or values fall
   * outside this function.
   */
  private def proceduralContextComparison(proceduralContext: Rep[CanonicalPath]): PartialFunction[(Any, OrderedEventField[_], ComparisonOperator), Rep[Boolean]] = {
    {
      case (Some(path: CanonicalPath), EventFields.ProceduralContextField, Equals) =>
        //Note: A check for isEmpty is intentionally not included for this case, due to the special handling of NULL == NULL comparisions (which is a non-match) in SQL
        proceduralContext === path
      case (Some(path: CanonicalPath), EventFields.ProceduralContextField, LessThan) =>
        // A row with no procedural context counts as less than every path, as does any row whose
        // context is a parent of the path.
        proceduralContext.? .isEmpty || (parentFilterFunction(proceduralContext, path))
      case (Some(path: CanonicalPath), EventFields.ProceduralContextField, LessThanOrEquals) =>
        proceduralContext.? .isEmpty || proceduralContext === path || (parentFilterFunction(proceduralContext, path))
      case (Some(path: CanonicalPath), EventFields.ProceduralContextField, GreaterThan) =>
          proceduralContextPathChildFilterFunction(proceduralContext, path)
      case (Some(path: CanonicalPath), EventFields.ProceduralContextField, GreaterThanOrEquals) =>
        (proceduralContext === path) || proceduralContextPathChildFilterFunction(proceduralContext, path)
      case (Some(path: CanonicalPath), EventFields.ProceduralContextField, NotEquals) =>
        // The explicit empty check is needed because in SQL a NULL context compared with a path is
        // neither equal nor unequal, so those rows would otherwise be dropped.
        proceduralContext.? .isEmpty || !(proceduralContext === path)

      //Handle comparisons to NONE
      case (None, EventFields.ProceduralContextField, NotEquals) =>
        proceduralContext.? .isDefined
      case (None, EventFields.ProceduralContextField, Equals) =>
        proceduralContext.? .isEmpty
      case (None, EventFields.ProceduralContextField, LessThanOrEquals) =>
        proceduralContext.? .isEmpty
      case (None, EventFields.ProceduralContextField, GreaterThan) =>
        proceduralContext.? .isDefined
      case (None, EventFields.ProceduralContextField, GreaterThanOrEquals) =>
        true: Rep[Boolean]
      case (None, EventFields.ProceduralContextField, LessThan) =>
        false: Rep[Boolean]

    }
  }
  
  private def priorityComparison[E <: TablesLike.EventsLike](events: E) : PartialFunction[(Any, OrderedEventField[_], ComparisonOperator), Rep[Boolean]] = {
    // Matches rows at this priority or more severe by using the per-level flag columns. Info
    // matches every row, and any other priority throws.
    def gte(value: Priority.Symbol) = {
      value match {
        case Priority.Info => true: Rep[Boolean]
        case Priority.Notice => events.priorityNoticeOrMoreSevere.isTrue
        case Priority.Warn => events.priorityWarnOrMoreSevere.isTrue
        case Priority.Alarm => events.priorityAlarmOrMoreSevere.isTrue
        case Priority.Error => events.priority === (Priority.Error: Priority.Symbol) //Note: Since Error currently the highest severity level, the exact match is equivalent
        case _ => throw new UnsupportedPriorityComparision(s"Unsupported Priority '$value'.")
      }
    }
    locally {
      case (value: Priority.Symbol, EventFields.PriorityField, Equals) =>
        events.priority === value
      case (value: Priority.Symbol, EventFields.PriorityField, LessThan) =>
        events.priority < value
      case (value: Priority.Symbol, EventFields.PriorityField, LessThanOrEquals) =>
        events.priority <= value
      case (value: Priority.Symbol, EventFields.PriorityField, GreaterThan) =>
        // Strictly greater means at least the next level. For example, GreaterThan Warn becomes
        // gte(Alarm). A priority with no next level matches nothing.
        value.nextOpt.fold[Rep[Boolean]](false: Rep[Boolean])(gte(_))
      case (value: Priority.Symbol, EventFields.PriorityField, GreaterThanOrEquals) =>
        gte(value)
      case (value: Priority.Symbol, EventFields.PriorityField, NotEquals) =>
        !(events.priority === value)
    }
  }
  
  /**
   * Every operator compares the visibility level directly in SQL, so the order follows the
   * column's mapped symbol values.
   */
  private def visibilityLevelComparison(visibilityLevel: Rep[EventVisibility.Symbol]): PartialFunction[(Any, OrderedEventField[_], ComparisonOperator), Rep[Boolean]] = {
    {
      case (value: EventVisibility.Symbol, EventFields.VisibilityField, Equals) =>
        visibilityLevel === value
      case (value: EventVisibility.Symbol, EventFields.VisibilityField, LessThan) =>
        visibilityLevel < value
      case (value: EventVisibility.Symbol, EventFields.VisibilityField, LessThanOrEquals) =>
        visibilityLevel <= value
      case (value: EventVisibility.Symbol, EventFields.VisibilityField, GreaterThan) =>
        visibilityLevel > value
      case (value: EventVisibility.Symbol, EventFields.VisibilityField, GreaterThanOrEquals) =>
        visibilityLevel >= value
      case (value: EventVisibility.Symbol, EventFields.VisibilityField, NotEquals) =>
        !(visibilityLevel === value)
    }
  }
}
