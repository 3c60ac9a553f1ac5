package com.renvaro.controller.persistence.immediate

import com.renvaro.controller.persistence.DatabaseFileProvider
import akka.actor.{Actor, ActorRef, PoisonPill, Props}
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.variables.{ValueType, VariableMetadata, VariableValue}
import com.renvaro.controller.common.informationmodel.messages.{AddressedV2, Browse, BrowseResponse, Changed, DomainInfo, ItemInfo, PathNotFound, SessionData, Subscribe, SubscriptionProperties, VariableInfo, Write, WriteResponse}
import com.renvaro.controller.common.informationmodel.InformationModelComponent
import com.renvaro.controller.common.informationmodel.symbollists.Quality
import com.renvaro.controller.persistence.implementation.slick.SQLiteSlickComponent
import com.renvaro.controller.common.informationmodel.logic.DispatcherKeys._
import com.renvaro.controller.common.informationmodel.logic.SystemInitializationActor
import com.renvaro.controller.common.informationmodel.logic.SystemInitializationActor.ImmediatePersistenceInitialized
import com.renvaro.controller.persistence.{PersistenceComponent, DatabaseMigrationComponent}
import com.renvaro.controller.utils.akka.AkkaLogging
import com.renvaro.controller.utils.environment.OtaEventHandling

import scala.collection.mutable

/**
 * Actor for immediate persistence of variables flagged for immediate persistence
 */
trait ImmediatePersistenceComponent extends PersistenceComponent {
  this: ImmediatePersistenceDaoComponent with DatabaseFileProvider with InformationModelComponent with DatabaseMigrationComponent with SQLiteSlickComponent with PersistedValuePreprocessor =>

  object ImmediatePersistenceActor {
    /**
     * The DAO calls in this actor block on SQLite, so it runs on the persistence IO dispatcher.
     */
    def props: Props = Props(new ImmediatePersistenceActor(informationModelRoot)).withDispatcher(PersistenceIoDispatcher)
  }

  override def shutdown(): Unit = {
    // PoisonPill lets messages already queued, such as a pending Flush, be handled first. postStop
    // then closes the database.
    persistenceActor ! PoisonPill
  }

  class ImmediatePersistenceActor(informationModelRoot: ActorRef) extends Actor with AkkaLogging with OtaEventHandling {
    //the database where we store the persistent variables
    private[this] var openedDatabase: OpenedDatabase = _

    //indicates whether a new database file was created
    private[this] var newDataBaseFileCreated: Boolean = _

    //buffer indicating for which paths we have yet to receive browse responses
    private[this] val expectedBrowseResponses = mutable.ListBuffer[Path]()

    //buffer indicating for which paths we have yet to initialize the subscription
    private[this] val expectedSubscriptionInits = mutable.ListBuffer[Path]()

    //contains the values that should be restored from db and the current, uninitialized value
    private[this] val remainingValuesToRestore = mutable.Map[Path, VariableValue[_]]()

    //stores the metadata for all immediate persistent variables
    private[this] var metadataByPath = Map[Path, VariableMetadata[_]]()

    //stores all variables with their most recent value
    lazy private[this] val persistencyCache = mutable.Map(immediatePersistenceDao.loadPersistentVariables: _*)
    private[this] var changed = false

    override def preStart(): Unit = {
      subscribeToOtaEvents()
      // The database is migrated or created before browsing, so the DAO works against the current
      // schema once values are restored.
      val result = migration.migrateOrInitialize(databaseFile)
      openedDatabase = result.openedDatabase
      newDataBaseFileCreated = result.newDatabaseInitialized
      // Browsing starts at the root. Its path stays in expectedBrowseResponses until it is
      // answered, so the browse phase cannot finish before the recursive walk has been
      // acknowledged.
      browse(Path.empty)//start browsing
    }

    override def postStop(): Unit = {
      openedDatabase.close()
    }

    override protected val serviceName = "ImmediatePersistence"
    override protected def shutdownService: () => Unit = () => ImmediatePersistenceComponent.this.shutdown()

    override def receive: Receive = browsing orElse listeningToOtaEvents

    //region ### helper methods to improve readability ###
    @inline private[this] def browsingDone: Boolean = expectedBrowseResponses.isEmpty
    @inline private[this] def subscriptionsInitialized: Boolean = expectedSubscriptionInits.isEmpty
    @inline private[this] def initDone: Boolean = remainingValuesToRestore.isEmpty
    //endregion

    /**
     * Handles Change notifications. Caches the new values, so that they can be written to the database on Flush
     */
    private[this] def monitoringSubscribedValues: Receive = {
      // Only changes that carry an old value are regular updates. Initial callbacks are handled
      // while subscribing.
      case Changed(path, Some(_), newValue: VariableValue[_]) =>
        if (newValue.quality != Quality.BadWaitingForInitialData) {//if we just received an initial data change, the value is currently not of interest to us.
          persistencyCache(path) = newValue
          changed = true
        }
        else {//got an update for a subscription that is still waiting for initial data
          logger.error(s"A value change, that is it got new data, but is still waiting for initial data? " +
            s"Sounds suspicious to me: $path")
        }

      case PersistenceComponent.Flush =>
        if(changed) {
          immediatePersistenceDao.savePersistentVariables(persistencyCache.toSeq)
          changed = false
          // Once subscriptions are initialized, a flush leaves the cache holding only values changed
          // since the last save. Each save writes just those entries.
          if (subscriptionsInitialized) persistencyCache.clear()//clear persistency cache so that old values don't hang around for no reason
        }
        // Flushed is always answered, even when there was nothing to save, so the sender is never
        // left waiting.
        sender ! PersistenceComponent.Flushed
    }

    /**
     * When we initialize the subscriptions for values that should be restored, we expect a change that communicates the
      * default value or a not found message
     */
    private[this] def subscribing: Receive = {
      // An unknown path still counts as initialized. It never enters remainingValuesToRestore, so
      // nothing is written to it.
      case PathNotFound(path, _, Subscribe(_)) =>
        checkSubscriptionsInitialized(path)

      // A missing old value marks the first callback of a new subscription. Only paths whose value
      // is still waiting for initial data are queued for restoring.
      case Changed(path, None, currentValue: VariableValue[_]) =>
        if (currentValue.quality == Quality.BadWaitingForInitialData) {//we expect the first callback for an initial subscription to be BadWaitingForInitialData, indicating default value
          remainingValuesToRestore += path -> currentValue//keep the current value (= default value) so that it can be passed to the preprocessor
        }
        else {
          logger.warn(s"Initial value for path $path has quality 'Good'. Probably mis-configured in information model definitions " +
            s"as for persisted variables we would expect 'BadWaitingForInitial'. However, as there is no way to decide if it is a configuration error, " +
            s"persistence will store the 'Good' value instead of restoring the db value.")
          persistencyCache(path) = currentValue
          changed = true
        }
        checkSubscriptionsInitialized(path)
    }

    /**
     * Restoring of persistent values
     */
    private[this] def restoring: Receive = {
      // A failed restore write counts as done, so one vanished path does not block initialization.
      case PathNotFound(path, lastFound, Write(_)) =>
        logger.error(s"Unable to restore value to $path because path is no longer available. Last known path: $lastFound")
        checkInitDone(path)
      case WriteResponse(path, _, _, _) =>
        checkInitDone(path)
    }

    /**
     * We receive the browseResponses
     */
    private[this] def browsing: Receive = {
      case BrowseResponse(path, itemInfo) =>
        handleBrowseResponse(path, itemInfo)

      case PathNotFound(path, lastFound, Browse) =>
        logger.error(s"Unable to browse non-existent path: $path. Last known path: $lastFound")
        checkBrowsingDone(path)//don't care, just handle it the same as if it was actually found...
    }

    /**
     * Collects metadata for all immediate persistent variables and initiates browsing for sub-domains
     * @param path the path for which browsing was done
     * @param itemInfo the received item info
     */
    private[this] def handleBrowseResponse(path: Path, itemInfo: ItemInfo): Unit = {
      itemInfo match {
        case DomainInfo(_, children, _) =>
          // Children are queued before checkBrowsingDone removes the current path, so the pending
          // buffer never empties while sub-domains are still outstanding.
          children foreach {child => browse(path / child)}//browse for all children
        case VariableInfo(metadata, _) =>
          if (metadata.immediatePersistence) {
            metadataByPath += path -> metadata
          }
      }
      checkBrowsingDone(path)
    }

    /**
     * If this is the last path for which subscription was initialized, we initiate value restoring and replace "subscribing" message handler with "restoring" handler.
      * Since actor- messages are queued, this action is performed, after we received all responses and change notifications are expected to work from this point on.
     */
    def checkSubscriptionsInitialized(path: Path) :Unit = {
      expectedSubscriptionInits -= path
      if(subscriptionsInitialized) {
        remainingValuesToRestore foreach { case (valuePath, varValue) => restoreValueFromDb(valuePath, varValue)}//initiate value restoring
        // listeningToOtaEvents is kept in every handler chain, so OTA events are handled in all
        // phases.
        context.become(restoring orElse monitoringSubscribedValues orElse listeningToOtaEvents) //replace "subscribing" message handler with "restoring" handler
        if(initDone) checkInitDone(path)
      }
    }

    /**
     * If all values have been restored, we replace "restoring" handler with "monitoringSubscribedValues" handler
     * @param path the path of any received message indicating success of an operation.
     */
    private[this] def checkInitDone(path: Path): Unit = {
      remainingValuesToRestore -= path
      if(initDone) {
        // The sender learns whether migrateOrInitialize created a new database file.
        informationModelRoot ! ImmediatePersistenceInitialized(SystemInitializationActor.EmptyConfig, newDataBaseFileCreated) //there is no config, so just send empty response
        context.become(monitoringSubscribedValues orElse listeningToOtaEvents) //replace "restoring" message handler with "monitoringSubscribedValues" message handler
      }
    }

    /**
     * If all browse responses have been received, we replace "browsing" handler with "subscribing" handler and initiate subscriptions for all immediate persistence variables.
     * @param path the path of any received message indicating success of an operation.
     */
    private[this] def checkBrowsingDone(path: Path): Unit = {
      expectedBrowseResponses -= path
      if(browsingDone) {

        // The expected set is filled before any subscribe is sent, so every answer finds its path
        // already registered.
        expectedSubscriptionInits ++= metadataByPath.keys
        metadataByPath foreach { case(valuePath, vmd) =>
          subscribe(valuePath)(vmd.valueType)
        }
        // subscribing comes before monitoringSubscribedValues. An initial Changed with no old
        // value is therefore handled as a subscription init, not as a regular update.
        context.become(subscribing orElse monitoringSubscribedValues orElse listeningToOtaEvents)
        if(subscriptionsInitialized) checkSubscriptionsInitialized(path)
      }
    }

    //region ### info model messaging ###
    private[this] def browse(path: Path) = {
      informationModelRoot ! AddressedV2(path, SessionData.defaultSystem, Browse)
      // The path is added after sending, which is still in time. The response can only be handled
      // after this message handler returns.
      expectedBrowseResponses += path
    }

    private[this] def subscribe[T: ValueType](path: Path): Unit =
      // With includeOwnChanges = false, the restore writes this actor sends are meant not to come
      // back as Changed notifications.
      informationModelRoot ! AddressedV2(path, SessionData.defaultSystem, Subscribe(SubscriptionProperties.forValueOrQuality[T](includeOwnChanges = false)))

    private[this] def restoreValueFromDb(path: Path, currentValue: VariableValue[_]): Unit = {
      // The first access to the lazy cache loads all persisted variables from the database. A path
      // with no stored row gets its current default value instead.
      val persistedValue = persistencyCache.getOrElse(path, currentValueWithDefaultQuality(path, currentValue))
      val valueToWrite = preprocessValue(path, currentValue, persistedValue)
      informationModelRoot ! AddressedV2(path, SessionData.defaultSystem, Write(valueToWrite))
    }

    private[this] def currentValueWithDefaultQuality(path: Path, currentValue: VariableValue[_]): VariableValue[Any] = {
      val metadata = metadataByPath(path)
      // If the metadata has no default quality, the default value is written back with quality
      // Good.
      val quality = metadata.defaultQuality.getOrElse(Quality.Good)
      currentValue.cast(metadata.valueType).copy(quality = quality).asInstanceOf[VariableValue[Any]]//current value is the default value
    }
    //endregion
  }
}
