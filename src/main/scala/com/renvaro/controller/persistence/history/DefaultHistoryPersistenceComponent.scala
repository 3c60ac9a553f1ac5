/*
 * Runs an Akka actor that owns the migrated history database and answers history commands and
 * queries through a DAO. The actor starts in an initializing state that queues every command or
 * query until InitializeDatabase creates the initial columns. It then answers the queued requests
 * in arrival order and switches to a sampling state, which stores sampled values and answers
 * queries directly. Export requests build a SqliteExporter over the DAO's batch generator and
 * reply with a function that pulls the next batch.
 */
package com.renvaro.controller.persistence.history

import com.renvaro.controller.persistence.DatabaseFileProvider
import java.io.File

import akka.actor.{Actor, ActorRef, Props, ReceiveTimeout}
import com.renvaro.controller.common.export.service.SqliteExporter
import com.renvaro.controller.common.histories.api.request._
import com.renvaro.controller.common.histories.api.response.Stopped
import com.renvaro.controller.common.histories.service.{InitializeDatabase, _}
import com.renvaro.controller.common.informationmodel.structure.{CanonicalPath, Path}
import com.renvaro.controller.common.informationmodel.variables.ValueType
import com.renvaro.controller.persistence.DatabaseMigrationComponent
import com.renvaro.controller.persistence.implementation.slick.SQLiteSlickComponent
import com.renvaro.controller.utils.akka.NameWithSequenceNumberSupport
import com.renvaro.controller.utils.environment.OtaEventHandling
import com.renvaro.controller.utils.logging.{Logger, Logging}
import org.joda.time.{DateTime, Duration}

import scala.util.Success

/**
 * The self-type supplies the DAO factory, the database file, the migration, logging and the Slick
 * setup that the actor and its props rely on.
 */
trait DefaultHistoryPersistenceComponent extends HistoryPersistenceComponent {
  this: HistoryServiceDaoComponent
    with DatabaseFileProvider
    with DatabaseMigrationComponent
    with Logging
    with SQLiteSlickComponent =>
  
  private[this] val sqliteExecutable = SqliteExporter.Sqlite.Name
  protected[this] def historyServiceSettingsV2: HistoryServiceSettingsV2
  
  /**
   * Minimum pause the exporter keeps between batches, 200 ms by default; implementors may override
   * it.
   */
  protected[this] def minDurationBetweenExportBatches: Duration = Duration.millis(200)
  
  class DefaultHistoryPersistenceActor(generations: Generations, databaseFile: File)
      extends Actor
      with OtaEventHandling
      with Logging {
    
    /**
     * Assigned in preStart and closed in postStop, so it is null only before the actor has
     * started.
     */
    private[this] var openedDatabase: OpenedDatabase = _
    private[this] var dao: HistoryServiceDaoLike     = _
    /**
     * Requests that arrive before InitializeDatabase, each paired with its sender so the reply
     * goes to the right actor later.
     */
    private[this] var delayedHistoryQueryAnswer: Seq[(ActorRef, CommandOrQuery)] = Seq.empty
  
    override protected val serviceName: String = "DefaultHistoryComponent"
  
    override protected def logger: Logger = DefaultHistoryPersistenceComponent.this.logger
  
    /**
     * The order matters: the DAO is built over the database that migration opened, and its local
     * cache is filled only after that.
     */
    override def preStart(): Unit = {
      subscribeToOtaEvents()
      openedDatabase = migration.migrateOrInitialize(databaseFile).openedDatabase
      dao = createHistoryServiceDao(openedDatabase, generations)
      dao.initializeLocalCache()
    }
  
    override def postStop(): Unit = {
      openedDatabase.close()
    }
  
    /**
     * The default preRestart stops children and calls postStop, which closes the database; the new
     * instance's preStart opens it again.
     */
    override def preRestart(reason: Throwable, message: Option[Any]): Unit = {
      subscribeToOtaEvents()
      super.preRestart(reason, message)
      logger.warn("DefaultHistoryPersistenceActor restarted. Reason: ", reason)
    }
  
    /**
     * Stopped is sent before stopping so the caller can wait for confirmation.
     */
    private[this] def stopReceive: Receive = {
      case Stop =>
        sender ! Stopped
        context stop self
    }
  
    /**
     * Batches come from the DAO, filtered by msg.filter and ordered and named per the
     * configuration. The exporter writes them into msg.exportInto using the dispatcher and
     * scheduler for pacing. Each call of the returned function asks for one more batch.
     */
    private[this] def createExporter(msg: CreateExporter) = {
      val batches = dao.samplesExportBatchGenerator(
         exportFilter = msg.filter,
         pathOrdering = msg.configuration.pathOrdering,
         nameForPath = msg.configuration.nameForPath(_: CanonicalPath)
      )
      val exporter = new SqliteExporter(databaseFile, msg.exportInto, batches,
         context.dispatcher, context.system.scheduler, logger,
         executable = sqliteExecutable,
         minDurationBetweenBatches = minDurationBetweenExportBatches
      )
      CreateExporterResponse(Success(
        () => exporter.nextBatch()
      ))
    }
  
    protected def shutdownService: () => Unit = () => context.stop(self)
  
    def initializeReceive: Receive = stopReceive orElse listeningToOtaEvents orElse {
      case msg: CommandOrQuery =>
        delayedHistoryQueryAnswer :+= (sender -> msg)
    
      case InitializeDatabase(paths) =>
        dao.createInitialColumns(paths)
      
        // Replays in arrival order; ExportHistories and CancelExport are only logged, so their
        // senders get no reply.
        for ((actRef, query) <- delayedHistoryQueryAnswer) {
          query match {
          
            case query: HistoryQuery =>
              actRef ! dao.loadHistoryValues(query)
            
            case query: SamplesQuery =>
              actRef ! dao.loadSamples(query)

            case CountSamples(queryOpt) =>
              actRef ! dao.countHistorySamples(queryOpt)
          
            case msg: ExportHistories =>
              logger.error(s"ExportHistories' handling is not yet implemented. Got request: $msg")
          
            case msg: CreateExporter =>
              actRef ! createExporter(msg)
            
            case msg: CancelExport =>
              logger.error(s"CancelExport' handling is not yet implemented. Got request: $msg")
          }
        }
        // Cleared so the same requests are not answered again.
        delayedHistoryQueryAnswer = Seq.empty
        context become samplingReceive

      // Any other message, such as SampledValues, is dropped while uninitialized.
      case _ =>
    }
  
    def samplingReceive: Receive = stopReceive orElse listeningToOtaEvents orElse {
      case CountSamples(queryOpt) =>
        sender ! dao.countHistorySamples(queryOpt)
      
      case query: HistoryQuery =>
        sender ! dao.loadHistoryValues(query)
      
      case query: SamplesQuery =>
        sender ! dao.loadSamples(query)
      
      // Saved without a reply to the sender.
      case values: SampledValues =>
        dao.saveSamples(values)
      
      case msg: CreateExporter =>
        sender ! createExporter(msg)
    }
  
    override def receive: Receive = initializeReceive
  
    // Inserts and queries samples on every receive timeout; adds a column after 20 and returns to sampling after 40 timeouts
    def analyzing: Receive = listeningToOtaEvents orElse  {
      case ReceiveTimeout =>
        logger.debug("Inserting and querying")
        // Casts to the Slick DAO to reach its sample helpers; any other DAO type throws
        // ClassCastException.
        val slickDao = dao.asInstanceOf[SlickHistoryServiceDaoComponent#SlickHistoryServiceDao]
        slickDao.saveSampleWithDefaultInDB()
        var resolution = 0L
        historyServiceSettingsV2.lifeTimeGenerations.foreach { gen =>
          val from = DateTime.now.minus(Duration.standardHours(10))
          slickDao.loadFiveSampledValues(from, Duration.standardSeconds(resolution))
          // Resolution is 0 for the first generation, then the sampling interval, then doubles.
          // With a 10 s interval and three generations the queries use 0, 10 and 20 seconds over
          // the last 10 hours.
          resolution = if(resolution == 0) historyServiceSettingsV2.samplingInterval.getStandardSeconds else resolution * 2
        }
        logger.debug("Inserting and querying done")
        receivedTimeouts +=1
        
        if(receivedTimeouts == 20) {
          logger.debug("Adding path")
          dao.createInitialColumns(Map(Path("test").canonicalized -> ValueType.DoubleValueType))
        }
        else if(receivedTimeouts == 40) {
          // The counter is not reset, so it keeps counting past 40.
          context.become(samplingReceive)
          logger.debug("Stop database analyzing:")
        }
      
    }
    /**
     * Counts ReceiveTimeouts handled in the analyzing state.
     */
    private[this] var receivedTimeouts = 0
  }
  
  object DefaultHistoryPersistenceActor extends NameWithSequenceNumberSupport {
    /**
     * Uses the provider's database file and the priority IO dispatcher.
     */
    def props(generations: Generations): Props = {
      Props(new DefaultHistoryPersistenceActor(generations, databaseFile))
          .withDispatcher("com.renvaro.controller.persistence.priority-io-thread-pool-dispatcher")
    }
    /**
     * Builds as many generations as the settings list lifetime generations.
     */
    def props: Props = props(new DefaultGenerations(historyServiceSettingsV2.lifeTimeGenerations.size))
  }
}
