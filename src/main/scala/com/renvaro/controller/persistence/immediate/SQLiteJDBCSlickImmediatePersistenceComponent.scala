/*
 * Wires the immediate-persistence stack onto an SQLite database through Slick, reading the
 * database file and migration settings from the actor system's configuration section at
 * ConfigPath. The file, its opened database and the migration are lazy, so nothing touches disk
 * until first use. Construction eagerly starts the persistence actor and scheduler in the given
 * actor system. Concrete subclasses must also mix in FatalErrorRaiseComponent.
 */
package com.renvaro.controller.persistence.immediate

import com.renvaro.controller.persistence.DatabaseFileProvider
import java.io.File

import akka.actor.{ActorSystem, ActorRef}
import com.renvaro.controller.common.informationmodel.InformationModelComponent
import com.renvaro.controller.common.informationmodel.variables.{SymbolListRegistryComponent, ValueTypeRegistryComponent}
import com.renvaro.controller.persistence._
import com.renvaro.controller.persistence.implementation.slick.SQLiteSlickComponent
import com.renvaro.controller.utils.akka.ActorSystemComponent
import com.renvaro.controller.utils.environment.FatalErrorRaiseComponent
import com.renvaro.controller.utils.logging.{Logging, LoggingComponent}

object SQLiteJDBCSlickImmediatePersistenceComponent {
  val ConfigPath = "com.renvaro.controller.persistence.ImmediatePersistenceDatabase"

  /**
   * Re-reads the configuration on each call; a missing section makes getConfig throw.
   */
  def migrationSettings(system:ActorSystem) = {
    SQLiteDatabaseMigrationSettings(system.settings.config.getConfig( ConfigPath ))
  }
}


import SQLiteJDBCSlickImmediatePersistenceComponent._

abstract class SQLiteJDBCSlickImmediatePersistenceComponent( val actorSystem:ActorSystem, val informationModelRoot:ActorRef ) extends ImmediatePersistenceComponent
  with DatabaseFileProvider
  with KeyRecurringTasksPersistedValuePreprocessorWorkaround
  with SQLiteSlickComponent
  with SQLiteSlickDatabaseMigrationComponent
  with SQLiteVersionRecordDaoComponent
  with ActorSystemComponent
  with SlickImmediatePersistenceSchema
  with SlickImmediatePersistenceDaoComponent
  with SlickDatabaseAccess
  with LoggingComponent
  with InformationModelComponent
  with Logging
  with DefaultPersistenceSchedulerComponent
  with ValueTypeRegistryComponent
  with SymbolListRegistryComponent {
  this: FatalErrorRaiseComponent =>

  /**
   * A def, so each call rebuilds the settings; databaseFile and migration each capture them once
   * through their lazy vals.
   */
  protected def immediateMigrationSettings = migrationSettings( actorSystem )

  lazy val migration = SQLiteJDBCSlickDatabaseMigration( immediateMigrationSettings, "Immediate" )

  val logger = loggerFactory( "SQLJDBCSlickIMPComponent")
  lazy protected val databaseFile: File = immediateMigrationSettings.databaseFile

  /** The blocking queries of SlickDatabaseAccess run on this file, opened on first use. */
  protected[this] lazy val database = openDatabaseFileBased(databaseFile).database


  val immediatePersistenceDao: SlickImmediatePersistenceDao = new SlickImmediatePersistenceDao

  /**
   * Both actors get fixed names, so Akka rejects a second instance of this component in the same
   * actor system.
   */
  override val persistenceActor: ActorRef = actorSystem.actorOf(ImmediatePersistenceActor.props,"ImmediatePersistenceActor")
  protected[this] override val persistenceScheduler = actorSystem.actorOf( PersistenceScheduler.props, "ImmediatePersistenceScheduler" )
}
