package com.renvaro.controller.persistence.eventlog

import com.renvaro.controller.persistence.implementation.slick.SlickHelperMethodsComponent
import com.renvaro.controller.persistence.implementation.slick.SQLiteSlickComponent
import org.joda.time.DateTime
import com.renvaro.controller.common.informationmodel.events._
import com.renvaro.controller.common.informationmodel.events.query._
import com.renvaro.controller.persistence.Isos

private[persistence] trait SlickEventLogPersistenceSchema extends SlickHelperMethodsComponent {
	this: SQLiteSlickComponent =>

	import driver.api._

	/**
	 * Partial so that each field's creator matches only its own field and value type; callers can
	 * chain creators, and combinations not listed stay undefined.
	 */
	private type ComparisonCreator = PartialFunction[(Any, OrderedEventField[_], ComparisonOperator), Rep[Any]]

	private def timestampComparison(timestamp: Rep[DateTime]): ComparisonCreator = {
		// Each case imports the millisecond-UTC iso so the column and the DateTime literal compare
		// as stored millisecond values.
		case (time: DateTime, EventFields.TimestampField, Equals) => {
			import Isos.DateTime.viaMillisUtcIso
			timestamp === time
		}
		case (time: DateTime, EventFields.TimestampField, LessThan) => {
			import Isos.DateTime.viaMillisUtcIso
			timestamp < time
		}
		case (time: DateTime, EventFields.TimestampField, LessThanOrEquals) => {
			import Isos.DateTime.viaMillisUtcIso
			timestamp <= time
		}
		case (time: DateTime, EventFields.TimestampField, GreaterThan) => {
			import Isos.DateTime.viaMillisUtcIso
			timestamp > time
		}
		case (time: DateTime, EventFields.TimestampField, GreaterThanOrEquals) => {
			import Isos.DateTime.viaMillisUtcIso
			timestamp >= time
		}
		case (time: DateTime, EventFields.TimestampField, NotEquals) => {
			import Isos.DateTime.viaMillisUtcIso
			!(timestamp === time)
		}
	}

	private def typeIdComparison(typeId: Rep[EventTypeId]): ComparisonCreator = {
		case (id: EventTypeId, EventFields.TypeIdField, Equals) => {
			import Isos.Implicits.eventTypeIdIso
			typeId === id
		}
		// Order comparisons follow the column type the iso maps EventTypeId to, not any ordering
		// on EventTypeId itself.
		case (id: EventTypeId, EventFields.TypeIdField, LessThan) => {
			import Isos.Implicits.eventTypeIdIso
			typeId < id
		}
		case (id: EventTypeId, EventFields.TypeIdField, LessThanOrEquals) => {
			import Isos.Implicits.eventTypeIdIso
			typeId <= id
		}
		case (id: EventTypeId, EventFields.TypeIdField, GreaterThan) => {
			import Isos.Implicits.eventTypeIdIso
			typeId > id
		}
		case (id: EventTypeId, EventFields.TypeIdField, GreaterThanOrEquals) => {
			import Isos.Implicits.eventTypeIdIso
			typeId >= id
		}
		case (id: EventTypeId, EventFields.TypeIdField, NotEquals) => {
			import Isos.Implicits.eventTypeIdIso
			!(typeId === id)
		}
	}

	private def createContainsFilter[E <: TablesLike.EventsLike](field: ContainsFilterField[_], value: String)(implicit ev: E): Rep[Boolean] = {
		import Isos.Implicits._

		val column = field match {
			case EventFields.ContextField => ev.context.asColumnOf[String]
			case EventFields.ProceduralContextField => ev.proceduralContext.asColumnOf[String]
			case EventFields.SubjectIdField => ev.subject.asColumnOf[String]
			case EventFields.MessageField => ev.message
		}

		field match {
			// Matches only when the subject has one character, then a slash, then the value
			// somewhere after it; rows with a NULL subject are excluded.
			case EventFields.SubjectIdField => column.? .nonEmpty && (column like ("_/%" + value + "%"))
			case EventFields.ProceduralContextField => column.? .nonEmpty && (column like ("%" + value + "%"))
			case _ => column like ("%" + value + "%")
		}
	}

	object TablesLike {
	}

}
