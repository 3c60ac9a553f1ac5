/*
 * Stands in for a user management backend: user names resolve at once to canned lookup results,
 * every password validates, and sessions never expire. The class is built from many component
 * traits and supplies what they need from the actor system, namely the namespaced config and the
 * execution context. User lookups and password checks return already-completed futures, so no work
 * is scheduled on that context. Listener hooks do nothing, and creating an administrator yields
 * the unsupported failure. Service subjects get a channel-specific permission profile, while every
 * other subject uses the inherited one.
 */
package com.renvaro.controller.common.informationmodel.auth

import scala.concurrent.{ Future, ExecutionContext }
import akka.actor.ActorSystem
import com.renvaro.controller.utils.akka.{ ActorSystemNamespacedConfigComponent, ActorSystemComponent }
import com.renvaro.controller.common.informationmodel.auth.authentication.Channel.Symbol
import com.renvaro.controller.common.informationmodel.auth.authentication._
import com.renvaro.controller.common.informationmodel.config.InformationmodelConfigComponent
import com.renvaro.controller.utils.logging.{ LoggerFactory, DefaultLogging }
import com.renvaro.controller.common.informationmodel.events.{ EventSinkComponent, EventSink }

/**
  * This class simulates the user management service for the interface.
  *
  * Logins with user name "0" will result in a fake service user.
  *
  * Logins with user name "notknown" will simulate a not existing user.
  *
  * Alls others will simulate an existing normal user.
  *
  * No checking is done on the passwords.
  */
class SimulatorUserManagement(val actorSystem: ActorSystem)
                             (implicit val loggerFactory: LoggerFactory,
                              val eventSink: EventSink)
    extends AbstractUserManagement
    with PasswordGeneratorComponent
    with UserManagementModeComponent
    with UserManagementResultComponent
    with DefaultAuthenticationComponent with BCryptAuthenticationComponent
    with ActorSystemNamespacedConfigComponent
    with LocalSessionManagementComponent
    with DummyDefaultUserManagement with InformationmodelConfigComponent
    with EventSinkComponent with ActorSystemComponent
    with DefaultLogging {

  /**
   * Binds the information model config to the actor system's namespaced configuration; as an
   * object it is built on first access.
   */
  object informationmodelConfig extends InformationmodelConfig with ActorSystemNamespacedConfig

  /* Calculations in here should never block */
  implicit lazy val executionContext: ExecutionContext = actorSystem.dispatcher

  /**
   * Both branches return the same completed result; the service branch only adds a debug log.
   */
  override def validatePassword(subject: Subject, password: Password): Future[ValidationResult] = {
    subject match {
      // Any password is accepted, for a service subject as for every other subject.
      case ServiceSubject(_: String) => {
        logger.debug("Service subject validated.")
        Future.successful(CredentialsAreValid(false))
      }
      case _ => Future.successful { CredentialsAreValid(false) }
    }
  }

  protected[this] def createDefaultAdministrator(adminUsername: String, adminPassword: Password): Future[(StoredUser, Password)] = userManagementUnsupportedFailure
  /**
   * Registration and notification are no-ops, so no listener is ever called.
   */
  def registerOnUserChangedListener(listener: LocalUserChangedListener): Unit = ()
  def unregisterOnUserChangedListener(listener: LocalUserChangedListener): Unit = ()
  protected[this] def notifyOnChangeListeners(op: LocalUserChangedListener ⇒ Unit): Unit = ()

  /**
   * The session reports itself active and open, and timeout reset and close do nothing, so it
   * never expires.
   */
  case class SimpleSession(val subject: Subject, val channel: Symbol) extends Session {
    def resetSessionTimeout(): Unit = ()
    val isClosed: Boolean = false
    def close(): Unit = ()
    val isActive: Boolean = true
    val subjectMustChangePassword: Boolean = false
  }

  /**
   * For example, user name "0" yields ServiceSubject("service"), so its sessions get
   * serviceProfile for their channel.
   */
  override def permissionProfile(session: Session): PermissionProfile = {
    session.subject match {
      case svc: ServiceSubject => serviceProfile(session.channel)
      case other               => super.permissionProfile(session)
    }
  }

  /**
   * The subjectMustChangePassword argument is dropped; the session always reports false.
   */
  override def newSession(subject: Subject, channel: Symbol, subjectMustChangePassword: Boolean): Session = {
    SimpleSession(subject, channel)
  }

  /**
   * Every identifier is looked up as a user name.
   */
  def userFor(someIdentifier: String): Future[UserLookupResult] = userForUserName(someIdentifier)

  def userForUserName(userName: String): Future[UserLookupResult] = {
    userName match {
      case "0" => {
        logger.info("Simulating a found service subject after receiving the user name \"0\".")
        Future.successful(FoundService(ServiceSubject("service")))
      }
      case "notknown" => {
        logger.info("Simulating a not existing user, after receiving the user name \"not known\".")
        Future.successful(SubjectDoesNotExist)
      }
      // For example, "alice" yields StoredUser("alice", 0, Set(UserLevel2), None, None).
      case name: String => {
        logger.info("Simulating an existing normal user,after receiving an arbitrary user name.")
        Future.successful(FoundUser(StoredUser(name, 0, Set(UserLevel2), None, None)))
      }
    }
  }

  /**
   * Overrides the inherited minimum user level with the Anonymous role.
   */
  override def minUserLevel: Role = Anonymous
}
