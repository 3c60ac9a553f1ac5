/*
 * Builds a standalone history service component by passing every constructor argument straight to
 * the parent, wrapping the actor name in Some, and mixing in
 * MigrationSettingsDatabaseFileProvider. The includes and excludes sets of canonical paths reach
 * the parent unchanged, so any filtering of paths happens there.
 */
package com.valsavel.bpc.history

import akka.actor.{ActorSystem, ActorRef}
import com.renvaro.controller.common.informationmodel.structure.CanonicalPath
import com.renvaro.controller.common.informationmodel.variables.{SymbolListRegistry, ValueTypeRegistry}
import com.renvaro.controller.common.persistence.history.StandaloneHistoryServiceComponent
import com.renvaro.controller.persistence.MigrationSettingsDatabaseFileProvider
import com.renvaro.controller.utils.logging.LoggerFactory

/**
 * Adds no members of its own, so all behaviour comes from the parent component and the mixed-in
 * trait.
 */
class BpcICHistoryService(actorSystem: ActorSystem,
                           informationModelRoot: ActorRef,
                           loggerFactory: LoggerFactory,
                           valueTypeRegistry: ValueTypeRegistry,
                           symbolListRegistry: SymbolListRegistry,
                           serviceActorName: String,
                           includes: Set[CanonicalPath],
                           excludes: Set[CanonicalPath])
  extends StandaloneHistoryServiceComponent(actorSystem,
                                            informationModelRoot,
                                            loggerFactory,
                                            valueTypeRegistry,
                                            symbolListRegistry,
                                            Some(serviceActorName),
                                            includes,
                                            excludes)
  with MigrationSettingsDatabaseFileProvider {

}
