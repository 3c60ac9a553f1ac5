/*
 * Supplies an event log actor that drops every incoming event but still answers each query, so
 * askers are not left waiting.
 */
package com.renvaro.controller.common.informationmodel.events

import akka.actor.{Actor, Props}

import scala.collection.immutable.Seq

trait NoEventLogComponent extends EventLogComponent {

  class NoEventLogActor private () extends Actor {
    override def receive = {
      case e:Event => //ignore
      case query:EventQuery  =>
        // The reply always reports no events, false and Some(0), whatever the query asked for.
        sender ! EventQueryResult(query,Seq.empty[Event],false,Some(0))
    }
  }

  object NoEventLogActor {
    def props: Props = Props(new NoEventLogActor)
  }
}
