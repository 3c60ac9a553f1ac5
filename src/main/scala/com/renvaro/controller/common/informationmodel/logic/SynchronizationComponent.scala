/*
 * Keeps up to two optional actors, one for internal synchronization and one for external
 * functions, created from props the mixing class supplies; a props of None means that actor is not
 * started. The start methods store the created refs and cleanUp stops whichever exist and resets
 * both to empty. Each actor gets a fixed name, so cleanUp must run before starting the same one
 * again.
 */
package com.renvaro.controller.common.informationmodel.logic

import akka.actor.{ActorRef, Props}
import com.renvaro.controller.common.informationmodel.InformationModelComponent
import com.renvaro.controller.common.informationmodel.logic.SystemInitializationActor.SystemConfig
import com.renvaro.controller.utils.akka.ActorSystemComponent

/**
  * Starts and stops the actors for internal synchronization and external functions.
  */
trait SynchronizationComponent {
  // The self-type supplies `actorSystem`, which every start and stop here goes through.
  this: ActorSystemComponent with InformationModelComponent =>

  private var internalSynch = Option.empty[ActorRef]
  private var externalFunctions = Option.empty[ActorRef]

  protected def internalSynchProps: Option[Props]
  protected def externalFunctionsProps(config: SystemConfig): Option[Props]

  protected def startExternalSynch(config: SystemConfig): Unit = {
    externalFunctions = externalFunctionsProps(config).map(actorSystem.actorOf(_, "ExternalFunctionsActor"))
  }

  final protected def startInternalSynch(): Unit = {
    internalSynch = internalSynchProps.map(actorSystem.actorOf(_, "InternalSynch"))
  }

  /**
   * Stopping None is a no-op, so this can run even if nothing was started.
   */
  final protected def cleanUp(): Unit = {
    internalSynch foreach actorSystem.stop
    internalSynch = Option.empty[ActorRef]
    externalFunctions foreach actorSystem.stop
    externalFunctions = Option.empty[ActorRef]
  }

}
