package com.valsavel.bpc.processrecords.impl.instrument

import akka.actor.{ActorRef, ActorSystem}
import com.renvaro.controller.common.informationmodel.structure.CanonicalPath
import com.renvaro.controller.utils.logging.LoggerFactory
import com.valsavel.bpc.config.BpcApplicationConfig
import com.valsavel.bpc.process.ProcessHistoryService
import com.valsavel.bpc.process.api.{ProcessHistoryServiceAPI, ProcessId}
import com.valsavel.bpc.processrecords.api.ProcessHistoryServiceFactory
import com.valsavel.bpc.realm.BpcUnitRealm

/**
 * Creates the history service of a recorded process: its own database file in the process record folder,
 * registered with the global history service while it samples.
 */
class DefaultProcessHistoryServiceFactory(actorSystem: ActorSystem,
                                          informationModelRoot: ActorRef,
                                          globalHistoryActor: ActorRef,
                                          applicationConfig: BpcApplicationConfig)
                                         (implicit loggerFactory: LoggerFactory) extends ProcessHistoryServiceFactory {

  override def create(bpcUnitRealm: BpcUnitRealm, processId: ProcessId, includes: Set[CanonicalPath]): ProcessHistoryServiceAPI =
    new ProcessHistoryService(actorSystem, informationModelRoot, globalHistoryActor, bpcUnitRealm, processId, applicationConfig, includes)
}
