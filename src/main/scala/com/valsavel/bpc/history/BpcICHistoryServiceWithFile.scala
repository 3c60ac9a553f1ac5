/*
 * Builds a history service by mixing component traits and feeding them the actor system, the
 * information model root, the registries and a database file. Construction creates three actors: a
 * sampling actor, a history service actor and a persistence actor. The last two share one
 * generations object. Stopping sampling swaps in a fresh sampling actor before the old one is
 * asked to stop, so sampling can be started again later, and shutdownFuture asks the history
 * service actor to stop.
 */
package com.valsavel.bpc.history

import java.io.File
import java.util.concurrent.atomic.AtomicReference

import akka.actor.{ActorRef, ActorSystem}
import akka.pattern.ask
import com.renvaro.controller.common.histories.api.request.Stop
import com.renvaro.controller.common.histories.api.response.Stopped
import com.renvaro.controller.common.histories.service._
import com.renvaro.controller.common.histories.service.backend.{DefaultHistorySamplingComponent, DefaultHistoryServiceComponent}
import com.renvaro.controller.common.informationmodel.config.InformationmodelConfigComponent
import com.renvaro.controller.common.informationmodel.structure.CanonicalPath
import com.renvaro.controller.common.informationmodel.variables.{SymbolListRegistry, SymbolListRegistryComponent, ValueTypeRegistry, ValueTypeRegistryComponent}
import com.renvaro.controller.common.informationmodel.InformationModelComponent
import com.renvaro.controller.persistence.history.{DefaultHistoryPersistenceComponent, SQLiteJDBCSlickHistoryDatabaseMigrationComponent, SlickHistoryServiceDaoComponent}
import com.renvaro.controller.utils.akka.{ActorSystemComponent, ActorSystemNamespacedConfigComponent}
import com.renvaro.controller.utils.debug.DefaultRuntimeDebugComponent
import com.renvaro.controller.utils.environment.ThrowingFatalErrorRaiseComponent
import com.renvaro.controller.utils.logging.{Logger, LoggerFactory}
import com.valsavel.bpc.process.api.ProcessHistoryServiceAPI

import scala.concurrent.{ExecutionContext, Future}

class BpcICHistoryServiceWithFile(val actorSystem: ActorSystem,
                                  val informationModelRoot: ActorRef,
                                  val loggerFactory: LoggerFactory,
                                  val valueTypeRegistry: ValueTypeRegistry,
                                  val symbolListRegistry: SymbolListRegistry,
                                  serviceActorName: String,
                                  includes: Set[CanonicalPath],
                                  excludes: Set[CanonicalPath],
                                  historyDatabaseFile: File)
  extends AnyRef
    with DefaultHistoryServiceComponent
    with DefaultHistorySamplingComponent
    with DefaultHistoryPersistenceComponent
    with SlickHistoryServiceDaoComponent
    with ThrowingFatalErrorRaiseComponent
    with SQLiteJDBCSlickHistoryDatabaseMigrationComponent
    with DefaultRuntimeDebugComponent
    with ActorSystemComponent
    with com.renvaro.controller.utils.logging.Logging
    with SymbolListRegistryComponent
    with ValueTypeRegistryComponent
    with InformationModelComponent
    with InformationmodelConfigComponent
    with ActorSystemNamespacedConfigComponent {

  /**
   * Hands the constructor-supplied file to the persistence and migration components, which read
   * databaseFile rather than the constructor parameter.
   */
  override protected[this] lazy val databaseFile: File = historyDatabaseFile

  val logger: Logger = loggerFactory(getClass.getSimpleName)

  protected val runtimeDebugger: RuntimeDebugger = createRuntimeDebugger("HistoryRuntimeDebugger")

  protected[this] val historyServiceSettingsV2: HistoryServiceSettingsV2 = DefaultHistoryServiceSettingsV2(actorSystem.settings.config)

  object informationmodelConfig extends InformationmodelConfig with ActorSystemNamespacedConfig

  /**
   * Sized by how many lifetime generations are configured, and the same instance is passed to both
   * the history service and persistence actors.
   */
  private[this] val generations: Generations = new DefaultGenerations(historyServiceSettingsV2.lifeTimeGenerations.size)

  /**
   * Holds the current sampling actor so that stopSampling can replace it while startSampling keeps
   * reading whichever one is current.
   */
  private[this] val _samplingActor = new AtomicReference[ActorRef](createSamplingActor())
  /**
   * Each created actor gets a name from SamplingActor.nextName(), so a replacement does not reuse
   * the name of an actor that is still stopping. onStartSampling is passed in as the callback.
   */
  private[this] def createSamplingActor(): ActorRef = actorSystem.actorOf(
    SamplingActor.props(includes, excludes, onStartSampling),
    name = s"$serviceActorName-${SamplingActor.nextName()}"
  )

  /**
   * Named exactly serviceActorName, so Akka rejects a second instance with the same name in one
   * actor system.
   */
  val historyServiceActor = actorSystem.actorOf(
    HistoryServiceActor.props(generations),
    name = serviceActorName
  )

  protected def samplingActor: ActorRef = _samplingActor.get()

  protected val persistenceActor: ActorRef = actorSystem.actorOf(
    DefaultHistoryPersistenceActor.props(generations),
    name = s"$serviceActorName-Persistence"
  )

  protected[this] def onStartSampling(sampledPaths: Set[CanonicalPath]): Unit = {}

  protected[this] def onStopSampling(): Future[Unit] = Future.successful(())

  /**
   * The ask uses the informationModelAsk timeout. The future fails on timeout or if the reply is
   * not Stopped.
   */
  final def shutdownFuture: Future[Stopped.type] = {
    import informationmodelConfig.timeout.informationModelAsk

    (historyServiceActor ? Stop).mapTo[Stopped.type]
  }

  def startSampling(): Unit = {
    // Fire-and-forget: no reply is awaited.
    samplingActor ! StartSampling
  }

  def stopSampling(): Future[ProcessHistoryServiceAPI.StopSamplingResponse] = {
    implicit val executionContext: ExecutionContext = actorSystem.dispatcher
    // The replacement is installed before the old actor is asked to stop, so a startSampling call
    // arriving during the stop reaches the new actor.
    val actorToStop = _samplingActor.get()
    // create a new sampling actor for a further startSampling() invocation
    _samplingActor.set(createSamplingActor())

    import informationmodelConfig.timeout.historyServiceAsk
    actorToStop ? Stop map { _ =>
      logger.debug("Successfully stopped sampling.")
      ProcessHistoryServiceAPI.SamplingStopped
    } recover {
      case error =>
        logger.error("Stopping sampling failed.", error)
        ProcessHistoryServiceAPI.StoppingSamplingFailed
    }
  }
}
