/*
 * Builds a concrete event log by mixing the default event-log behaviour with SQLite/Slick
 * persistence, migration settings, debugging, fatal-error publishing and logging components, and
 * supplies the actors and settings those traits leave abstract. Events enter through the implicit
 * sink, which forwards each one to an event-log actor that is given the persistence actor and a
 * notification path. Vals are initialized top to bottom, so each actor here must be declared after
 * the actors and settings it reads.
 */
package com.valsavel.bpc.model

import akka.actor.{ActorRef, ActorSystem}
import com.renvaro.controller.common.informationmodel.InformationModelComponent
import com.renvaro.controller.common.informationmodel.config.InformationmodelConfigComponent
import com.renvaro.controller.common.informationmodel.constants.BaseElements.EventLogElement
import com.renvaro.controller.common.informationmodel.constants.NotificationElements
import com.renvaro.controller.common.informationmodel.events.backends.DefaultEventLogComponent
import com.renvaro.controller.common.informationmodel.events.{Event, EventSink}
import com.renvaro.controller.common.informationmodel.realm.SystemRealm
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.structure.PathElement.elementToPath
import com.renvaro.controller.persistence.eventlog.SQLiteJDBCSlickEventLogPersistenceComponent
import com.renvaro.controller.persistence.MigrationSettingsDatabaseFileProvider
import com.renvaro.controller.utils.akka.{ActorSystemComponent, ActorSystemNamespacedConfigComponent, AkkaLoggingComponent}
import com.renvaro.controller.utils.debug.DefaultRuntimeDebugComponent
import com.renvaro.controller.utils.environment.PublishOnEventStreamFatalErrorRaiseComponent
import com.renvaro.controller.utils.logging.Logging
import com.valsavel.bpc.realm.BpcSystemRealm

final class BpcEventLogComponent(val actorSystem: ActorSystem, infoModelRoot: => ActorRef)
  extends DefaultEventLogComponent
  with SQLiteJDBCSlickEventLogPersistenceComponent
  with MigrationSettingsDatabaseFileProvider
  with DefaultRuntimeDebugComponent
  with PublishOnEventStreamFatalErrorRaiseComponent
  with InformationModelComponent
  with ActorSystemNamespacedConfigComponent
  with InformationmodelConfigComponent
  with ActorSystemComponent
  with AkkaLoggingComponent
  with Logging {

  override protected def systemRealm: SystemRealm = BpcSystemRealm
  /**
   * The constructor argument is by-name and this val is lazy, so the root actor is only evaluated
   * on first access; the caller can create it after this component.
   */
  override lazy val informationModelRoot: ActorRef = infoModelRoot

  /**
   * Read once from the actor system's configuration and shared by both the migrationSettings
   * override and the "Events" migration, so both use the same instance.
   */
  protected val eventLogMigrationSettings = SQLiteJDBCSlickEventLogPersistenceComponent.migrationSettings(actorSystem)

  override protected def migrationSettings = eventLogMigrationSettings

  val migration = SQLiteJDBCSlickDatabaseMigration(eventLogMigrationSettings, "Events")

  override protected [this] val persistenceActor: ActorRef =
    actorSystem.actorOf(
      EventLogPersistenceActor.props(
        settings = SQLiteJDBCSlickEventLogPersistenceComponent.eventDatabaseSettings(actorSystem)
      )
    )

  override protected val persistenceScheduler: ActorRef = actorSystem.actorOf(PersistenceScheduler.props)
  protected  def systemPath: Path = Path.empty

  val informationmodelConfig: InformationmodelConfig = new InformationmodelConfig with ActorSystemNamespacedConfig
  val logger = loggerFactory("SciVarioEventLog")
  /**
   * Must stay below persistenceActor, which would still be null here if declared later. The actor
   * buffers at most 10000 events. Akka rejects a duplicate sibling name, so a second instance in
   * one ActorSystem fails here.
   */
  val eventLogActor = actorSystem.actorOf(
    EventLogActor.props(persistenceActor, (EventLogElement / NotificationElements.NotificationsElement).canonicalized, maxBufferSize = 10000),
    name = "SciVarioEventLog")
  
  /**
   * A fire-and-forget tell: apply returns once the event is queued, not when it is persisted.
   */
  implicit val eventSink: EventSink = new EventSink {
      override def apply(event: Event): Unit = eventLogActor ! event
    }

  
}
