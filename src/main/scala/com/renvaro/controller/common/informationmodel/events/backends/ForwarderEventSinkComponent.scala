/*
 * Implements an event sink that hands events to the information model root actor, either
 * fire-and-forget or by asking and waiting for a typed acknowledgement. The two acknowledged forms
 * differ only in the flag sent with AddEvent and the reply type expected; a reply of another type
 * fails the future.
 */
package com.renvaro.controller.common.informationmodel.events.backends

import akka.pattern.ask
import akka.util.Timeout
import com.renvaro.controller.common.informationmodel.InformationModelComponent
import com.renvaro.controller.common.informationmodel.events._
import com.renvaro.controller.utils.compiler.CompilerHelper

import scala.concurrent.Future

trait ForwarderEventSinkComponent extends EventSinkComponent {
  _:InformationModelComponent=>

  protected class ForwarderEventSink extends EventSink {
    def apply(event: Event):Unit = {
      informationModelRoot ! event
    }
    override def acknowledgedSubmit(event: Event)(implicit timeout:Timeout):Future[EventAdded] = {
      // Marks the implicit timeout as used; the ask below takes it implicitly.
      CompilerHelper.use(timeout)
      (ask(informationModelRoot) ? AddEvent(event)).mapTo[EventAdded]
    }

    override def acknowledgedSubmitWithEventPersistence(event: Event)(implicit timeout:Timeout):Future[EventsStored] = {
      CompilerHelper.use(timeout)
      (ask(informationModelRoot) ? AddEvent(event,true)).mapTo[EventsStored]
    }
  }

  protected[this] object ForwarderEventSink {
    def apply() = new ForwarderEventSink
  }
}
