/*
 * Turns a change of a watched value into a domain event by matching the changed path and its old
 * and new values against a list of mappers. eventCreator builds that lookup and hands EventCreator
 * the watched paths plus the lookup function. ctrlOnOff wires the state element's Off-to-On and
 * On-to-Off mappers for one controller.
 */
package com.renvaro.controller.common.informationmodel.imaccess.events

import com.renvaro.controller.common.informationmodel.constants.FunctionSubElements
import com.renvaro.controller.common.informationmodel.events.{Event, EventDefinition1, Events}
import com.renvaro.controller.common.informationmodel.imaccess.IMAccessActor.{AbsolutePath, SideEffect}
import com.renvaro.controller.common.informationmodel.imaccess.events.EventCreator.ValueChanged
import com.renvaro.controller.common.informationmodel.structure.PathElement._
import com.renvaro.controller.common.informationmodel.structure.CanonicalPath
import com.renvaro.controller.common.informationmodel.symbollists.State
import com.renvaro.controller.common.informationmodel.variables.SimpleValueType

/**
  *         Define Events for switching events like switching on switching off
  */
object SwitchingEvents {
	
	/**
	 * A mapper applies only when a change at checkedPath goes exactly from `from` to `to`.
	 */
	case class EventMapper[V](checkedPath: CanonicalPath, from: V, to: V, eventDefinition: EventDefinition1[String])
	
	val controllerFunctionTurnedOn = EventMapper(elementToPath(FunctionSubElements.StateElement).canonicalized, State.Off, State.On, Events.controllerFunctionTurnedOn)
	
	/**
	 * Same path as the turned-on mapper with from and to swapped, so each switch direction selects
	 * its own event.
	 */
	val controllerFunctionTurnedOff = EventMapper(elementToPath(FunctionSubElements.StateElement).canonicalized, State.On, State.Off, Events.controlledFunctionTurnedOff)
	
	
	def eventCreator[V, StateData](eventMappers: Seq[EventMapper[V]], ownPath: AbsolutePath, processPath: CanonicalPath)(implicit svt: SimpleValueType[V]): EventCreator[StateData] = {
		def eventForValues(checkedPath: CanonicalPath, values: ValueChanged[V]) =
			// The first matching mapper wins; a change with no mapper, such as Off to Off, gives a
			// warning log instead of an event.
			eventMappers.find(em => (em.checkedPath == checkedPath && em.from == values.from && em.to == values.to)).fold[Either[SideEffect.Log, Event]](
				Left(SideEffect.Log.Warn(s"eventMapper cannot be found for value switch at $checkedPath from ${values.from} to ${values.to}"))
			) {
				eventMapper => {
					val ebb = EventBuildingBlocks(ownPath, checkedPath, values, processPath)
					// The first argument is the last element of the owning path, as text.
					Right(eventMapper.eventDefinition(ownPath.last.toString, ebb.eventContext, ebb.eventSubject, ebb.proceduralContext))
				}
			}
		// distinct keeps the on and off mappers, which share one path, from registering it twice.
		EventCreator[V, Event, StateData](eventMappers.map(_.checkedPath).distinct, eventForValues _)
	}
	def ctrlOnOff[StateData](ownPath: AbsolutePath, processPath: CanonicalPath): EventCreator[StateData] = eventCreator(Seq(controllerFunctionTurnedOn,controllerFunctionTurnedOff), ownPath, processPath)(State.ValueType)
	
}
