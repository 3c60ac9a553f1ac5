package com.valsavel.bpc.processrecords.impl.common

import akka.actor.ActorRef
import akka.pattern._
import com.renvaro.controller.common.informationmodel.config.InformationmodelConfigComponent
import com.renvaro.controller.utils.akka.{ActorSystemComponent, ActorSystemNamespacedConfigComponent, AkkaLoggingComponent}
import com.renvaro.controller.utils.logging.DefaultLogging
import com.valsavel.bpc.process.api.ProcessId
import com.valsavel.bpc.processrecords.api.messages.request._
import com.valsavel.bpc.processrecords.api.messages.response._
import com.valsavel.bpc.processrecords.api.{BpcProcessRecordsServiceConfig, ProcessRecord, ProcessRecordsService}

import scala.concurrent.{ExecutionContext, Future}


/**
 * Subclasses supply serviceActor, and every operation is an ask to it.
 */
abstract class ActorBasedProcessRecordsService
  extends ProcessRecordsService
  with DefaultLogging
  with AkkaLoggingComponent
  with ActorSystemComponent
  with ActorSystemNamespacedConfigComponent
  with InformationmodelConfigComponent {

  object informationmodelConfig extends InformationmodelConfig with ActorSystemNamespacedConfig

  protected[this] val processRecordsServiceConfig: BpcProcessRecordsServiceConfig =
    new BpcProcessRecordsServiceConfig(actorSystem.settings.config, loggerFactory)

  /**
   * This actor is responsible for doing the actual work
   */
  protected[this] def serviceActor: ActorRef
  /**
   * The map callbacks in load run on the actor system's dispatcher.
   */
  protected[this] implicit def executionContext: ExecutionContext = actorSystem.dispatcher
  /**
   * This single ask timeout, taken from the record-load setting, applies to every request in this
   * class. Expiry fails the future.
   */
  protected[this] implicit val timeout = processRecordsServiceConfig.timeout.processRecordLoad

  /**
   * Load the most recent process records.
   * @return most recent process records.
   */
  override def loadRecent(): Future[RecentRecords] =
    (serviceActor ? LoadRecentRecords).mapTo[RecentRecords]

  /**
   * Load the most recent process records meta data.
   * @return most recent process records data.
   */
  override def loadRecentMetadata(): Future[RecentMetadata] =
    (serviceActor ? LoadRecentMetadata).mapTo[RecentMetadata]

  /**
   * Load teh record for the given process.
   * @param id The id of the process.
   * @return record for the given process, if there exists one.
   */
  def load(id: ProcessId): Future[Option[ProcessRecord]] =
  (serviceActor ? LoadRecord(id)).map[Option[ProcessRecord]] {
    case Record(record) =>
      logger.debug(s"Loaded record for $id.")
      Some(record)
    // Backticks match only a reply carrying the requested id. A reply for another id, or of any
    // other type, fails the returned future with a MatchError.
    case RecordNotFound(`id`) =>
      logger.info(s"No record for process  with id $id exists.")
      None
    // A load failure also yields None, like a missing record, so callers cannot tell them apart;
    // only the log level differs.
    case UnableToLoadRecord(`id`) =>
      logger.error(s"Process record for $id could not be loaded.")
      None
  }

  /**
   * Delete the record for the given process.
   * @param id The id of the process.
   */
  override def deleteRecord(id: ProcessId): Future[DeleteRecordResponse] = (serviceActor ? DeleteRecord(id)).mapTo[DeleteRecordResponse]
}
