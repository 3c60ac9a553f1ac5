/*
 * Backs the periodic-function scheduler with one given ActorSystem, handing the mixed-in traits
 * its dispatcher, the system itself as actor factory, and its scheduler.
 */
package com.renvaro.controller.common.informationmodel.periodicfunctions

import akka.actor.{ActorSystem, ActorRefFactory, Scheduler}
import com.renvaro.controller.utils.akka.{ActorSystemComponent, AkkaLoggingComponent}

import scala.concurrent.ExecutionContext

/**
 * Implementation of the PeriodicFunctionScheduler using an ActorSystem
 * @param actorSystem The [[akka.actor.ActorSystem]] which is used.
 */
class ActorSystemPeriodicFunctionScheduler(val actorSystem:ActorSystem) extends PeriodicFunctionScheduler with ActorSystemComponent with AkkaLoggingComponent {
  // Work started through these traits runs on the system's default dispatcher.
  protected [this] val executionContext: ExecutionContext = actorSystem.dispatcher
  protected [this] val actorRefFactory: ActorRefFactory = actorSystem
  protected [this] val scheduler: Scheduler = actorSystem.scheduler
}
