package com.renvaro.controller.common.informationmodel.logic

/**
 * This file contains the names of the different dispatchers used in the Akka actor system.
 */
object DispatcherKeys {

  /**
   * The trailing dot makes each key a full config path; it must match a dispatcher entry in the
   * Akka configuration for lookup.
   */
  private[this] val ControllerPrefix = "com.renvaro.controller."

  val PersistenceIoDispatcher = ControllerPrefix + "persistence.io-thread-pool-dispatcher"
  val ExportDispatcher = ControllerPrefix + "common.export.io-thread-pool-dispatcher"
  val IODispatcher = ControllerPrefix + "common.io-pinned-dispatcher"
  val ConnectionActorDispatcher = ControllerPrefix + "android.ConnectionActor.dispatcher"
  val EventLogDispatcher = ControllerPrefix + "common.informationmodel.implementation.EventLogActor.dispatcher"

}
