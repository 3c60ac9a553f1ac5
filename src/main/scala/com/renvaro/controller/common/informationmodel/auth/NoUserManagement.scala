/*
 * Implements the user-management contract for a mode reported as Disabled. Listener registration,
 * the session timeout reset and change notification do nothing. Setting the session, validating
 * passwords and looking up users all route to the userManagementUnsupported helpers. The class is
 * abstract and mixes in authorization, BCrypt authentication, namespaced configuration and a
 * forwarding event sink.
 */
package com.renvaro.controller.common.informationmodel.auth

import com.renvaro.controller.utils.akka.{ActorSystemNamespacedConfigComponent, ActorSystemComponent}

import com.renvaro.controller.common.informationmodel.events.EventSink
import com.renvaro.controller.common.informationmodel.events.backends.ForwarderEventSinkComponent
import akka.actor.{ActorRef, ActorSystem}
import com.renvaro.controller.utils.logging.DefaultLogging
import com.renvaro.controller.common.informationmodel.auth.authentication._
import scala.concurrent.Future
import com.renvaro.controller.common.informationmodel.InformationModelComponent
import com.renvaro.controller.common.informationmodel.config.InformationmodelConfigComponent
import com.renvaro.controller.common.informationmodel.auth.authorization.DefaultAuthorizationComponent

abstract class NoUserManagement(val actorSystem:ActorSystem,val informationModelRoot:ActorRef) extends AbstractUserManagement with PasswordGeneratorComponent
with UserManagementModeComponent
with ActorSystemComponent with DefaultAuthorizationComponent
with DefaultLogging with DefaultAuthenticationComponent
with BCryptAuthenticationComponent
with InformationmodelConfigComponent with ActorSystemNamespacedConfigComponent
with InformationModelComponent with ForwarderEventSinkComponent with DummyDefaultUserManagement{

  /**
   * Supplies the configuration object that InformationmodelConfigComponent expects, built from the
   * two config traits mixed in here.
   */
  object informationmodelConfig extends InformationmodelConfig with ActorSystemNamespacedConfig

  override def resetLocalSessionTimeout(){}

  override def registerOnUserChangedListener(listener: LocalUserChangedListener){}

  def unregisterOnUserChangedListener(listener: LocalUserChangedListener){}

  override def currentUserManagementMode: UserManagementMode.Symbol = UserManagementMode.Disabled

  override def unregisterSessionChangeListener(listener: SessionChangeListener[Session]){}

  /**
   * No later change notifications are ever sent, so each listener receives the current session
   * once, immediately at registration.
   */
  override def registerSessionChangeListener(listener: SessionChangeListener[Session]){
    listener.onSessionChanged(currentSession)
  }

  protected[this] def notifyOnChangeListeners(op :LocalUserChangedListener => Unit){}

  override def currentSession_=(session: Session){
    userManagementUnsupported
  }

  override def validatePassword(subject:Subject, password: Password): Future[ValidationResult] = userManagementUnsupportedFailure

  /**
   * Any identifier is treated as a user name, so every lookup ends in the same unsupported result
   * as userForUserName.
   */
  def userFor(someIdentifier:String) = userForUserName(someIdentifier)

  def userForUserName(userName:String): Future[UserLookupResult] = userManagementUnsupported

  /**
   * Implicit, so event-emitting code in scope picks up the forwarding sink without it being passed
   * explicitly.
   */
  implicit val eventSink: EventSink = ForwarderEventSink()

}
