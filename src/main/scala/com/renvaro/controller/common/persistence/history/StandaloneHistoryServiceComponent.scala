/*
 * Builds a self-contained history service by mixing the default history, sampling and persistence
 * components with a Slick DAO and SQLite migration, and fills their dependencies from the
 * constructor and the actor system's config. Construction starts three actors (service,
 * persistence and sampling) that share one Generations instance. Shutdown goes only through the
 * service actor, by asking it to stop.
 */
package com.renvaro.controller.common.persistence.history

import com.renvaro.controller.utils.akka.ActorSystemComponent
import scala.concurrent.Future

import akka.actor.{ActorRef, ActorSystem}
import akka.pattern.ask
import com.renvaro.controller.common.histories.api
import com.renvaro.controller.common.histories.service.backend.{DefaultHistorySamplingComponent, DefaultHistoryServiceComponent}
import com.renvaro.controller.common.histories.service.{DefaultGenerations, DefaultHistoryServiceSettingsV2, Generations, HistoryServiceSettingsV2}
import com.renvaro.controller.common.informationmodel.structure.CanonicalPath
import com.renvaro.controller.common.informationmodel.variables.{SymbolListRegistry, SymbolListRegistryComponent, ValueTypeRegistry, ValueTypeRegistryComponent}
import com.renvaro.controller.common.informationmodel.InformationModelComponent
import com.renvaro.controller.common.informationmodel.config.InformationmodelConfigComponent
import com.renvaro.controller.persistence.history.{DefaultHistoryPersistenceComponent, SQLiteJDBCSlickHistoryDatabaseMigrationComponent, SlickHistoryServiceDaoComponent}
import com.renvaro.controller.utils.akka.ActorSystemNamespacedConfigComponent
import com.renvaro.controller.utils.debug.DefaultRuntimeDebugComponent
import com.renvaro.controller.utils.environment.ThrowingFatalErrorRaiseComponent
import com.renvaro.controller.utils.logging.{Logger, LoggerFactory, Logging}

class StandaloneHistoryServiceComponent(
                                         val actorSystem: ActorSystem
                                         , val informationModelRoot: ActorRef
                                         , val loggerFactory: LoggerFactory
                                         , val valueTypeRegistry: ValueTypeRegistry
                                         , val symbolListRegistry: SymbolListRegistry
                                         , serviceActorNameOpt: Option[String] = None
                                         , includes: Set[CanonicalPath] = Set.empty
                                         , excludes: Set[CanonicalPath] = Set.empty
                                       ) extends DefaultHistoryServiceComponent
    with DefaultHistorySamplingComponent
    with DefaultHistoryPersistenceComponent
    with SlickHistoryServiceDaoComponent
    with ThrowingFatalErrorRaiseComponent
    with SQLiteJDBCSlickHistoryDatabaseMigrationComponent
    with DefaultRuntimeDebugComponent
    with ActorSystemComponent
    with Logging
    with SymbolListRegistryComponent
    with ValueTypeRegistryComponent
    with InformationModelComponent
    with InformationmodelConfigComponent
    with ActorSystemNamespacedConfigComponent {
  val logger: Logger = loggerFactory(getClass.getSimpleName)
  protected val runtimeDebugger = createRuntimeDebugger("HistoryRuntimeDebugger")

  /**
   * Scala initialises vals in order, so this must stay above generations, which reads it; moved
   * below, it would still be null there.
   */
  protected[this] val historyServiceSettingsV2: HistoryServiceSettingsV2 = DefaultHistoryServiceSettingsV2(actorSystem.settings.config)
  /**
   * As an object it is built lazily, on first access, such as when shutdownFuture reads the
   * timeout.
   */
  object informationmodelConfig extends InformationmodelConfig with ActorSystemNamespacedConfig
  /**
   * Sized by the count of configured lifetime generations: three entries give
   * DefaultGenerations(3). The same instance goes to the service and persistence actors.
   */
  private[this] val generations: Generations = new DefaultGenerations(historyServiceSettingsV2.lifeTimeGenerations.size)

  /**
   * With serviceActorNameOpt Some("hist"), the actors are named "hist", "hist-Persistence" and
   * "hist-Sampling"; with None, each uses its own nextName. Reusing a fixed name in one actor
   * system makes actorOf throw, because Akka actor names must be unique.
   */
  val historyServiceActor: ActorRef = actorSystem.actorOf(HistoryServiceActor.props(generations),
    serviceActorNameOpt.getOrElse(HistoryServiceActor.nextName))
  /**
   * Always Some, wrapping the actor created just above.
   */
  val historyServiceConnection: Option[ActorRef] = Some(historyServiceActor)

  protected val persistenceActor: ActorRef = actorSystem.
    actorOf(DefaultHistoryPersistenceActor.props(generations), serviceActorNameOpt.fold(DefaultHistoryPersistenceActor.nextName)(_ + "-Persistence"))
  protected val samplingActor: ActorRef = actorSystem.actorOf(SamplingActor.props(includes, excludes, onStartSampling),
    serviceActorNameOpt.fold(SamplingActor.nextName)(_ + "-Sampling"))

  /**
   * No-op hook, handed to the sampling actor as its callback; subclasses may override it.
   */
  protected[this] def onStartSampling(sampledPaths: Set[CanonicalPath]): Unit = {}
  /**
   * Discards the future, so it returns without waiting for the stop reply.
   */
  final def shutdown(): Unit = shutdownFuture
  /**
   * The imported implicit timeout bounds the ask; with no reply in time the future fails with
   * AskTimeoutException, and mapTo fails it if the reply is another type.
   */
  final def shutdownFuture: Future[api.response.Stopped.type] = {
    import informationmodelConfig.timeout.historyServiceShutdown
    (historyServiceActor ? api.request.Stop).mapTo[api.response.Stopped.type]
  }
}
