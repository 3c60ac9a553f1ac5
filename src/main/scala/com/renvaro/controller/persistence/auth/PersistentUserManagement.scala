/*
 * Assembles a user management cake from Slick/SQLite persistence, schema migration, a version
 * record DAO and a one-at-a-time dispatcher. The self-type requires authorization, actor system,
 * logging, configuration and fatal-error components. A concrete instance must still supply the
 * execution context.
 */
package com.renvaro.controller.persistence.auth

import com.renvaro.controller.common.informationmodel.auth.AbstractUserManagement
import akka.util.Timeout
import com.renvaro.controller.common.informationmodel.auth.authorization.AuthorizationComponent
import com.renvaro.controller.common.informationmodel.config.InformationmodelConfigComponent
import com.renvaro.controller.common.informationmodel.logic.DispatcherKeys
import com.renvaro.controller.persistence.implementation.slick.SQLiteSlickComponent
import com.renvaro.controller.persistence.{SQLiteSlickDatabaseMigrationComponent, SQLiteVersionRecordDaoComponent, SlickDatabaseAccess}
import com.renvaro.controller.utils.akka.{ActorSystemComponent, DefaultOneAtATimeDispatcherComponent}
import com.renvaro.controller.utils.environment.FatalErrorRaiseComponent
import com.renvaro.controller.utils.logging.{Logger, Logging, LoggingComponent}

import scala.concurrent.ExecutionContext

trait PersistentUserManagement
  extends AbstractUserManagement
  with SlickUserManagementPersistenceComponent
  with SQLiteSlickDatabaseMigrationComponent
  with SQLiteVersionRecordDaoComponent
  with DefaultOneAtATimeDispatcherComponent
  with SlickAuthPersistenceDaoComponent
  with SlickAuthPersistenceSchemaComponent
  with SlickDatabaseAccess
  with SQLiteSlickComponent {
  requiredCakeComponents: AuthorizationComponent
    with ActorSystemComponent
    with LoggingComponent
    with InformationmodelConfigComponent
    with FatalErrorRaiseComponent
    with Logging =>

  /**
   * Left abstract, so the final assembled object decides which execution context the Slick and
   * future-based code runs on.
   */
  implicit protected[this] def executionContext: ExecutionContext

  /**
   * Being `lazy`, `loggerFactory` is called only on first use, which keeps it independent of the
   * order in which the traits are initialized.
   */
  protected[this] lazy val logger: Logger = loggerFactory("PersistentUserManagement")

  /**
   * This is a `def`, so the ask timeout is read again from the config on every call.
   */
  override protected[this] def oneAtATimeDispatcherAskTimeout: Timeout = informationmodelConfig.timeout.userManagementFuture

  override protected[this] lazy val oneAtATimeDispatcherAkkaDispatcherId: String = DispatcherKeys.PersistenceIoDispatcher
}
