package com.renvaro.controller.common.informationmodel.auth.authentication

import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

import akka.actor.Cancellable
import com.renvaro.controller.common.informationmodel.auth.{UserManagementPersistenceComponent, UserManagementResultComponent, UserManagementModeComponent, SubjectComponent}
import com.renvaro.controller.common.informationmodel.auth.authorization.{UserInterfacePaths, BasicRoleComponent, AuthorizationComponent}
import com.renvaro.controller.common.informationmodel.events.RemoteAwareLocalizer._
import com.renvaro.controller.common.informationmodel.events.Events._
import com.renvaro.controller.common.informationmodel.events._
import com.renvaro.controller.common.informationmodel.variables.UnhandledSymbolException
import com.renvaro.controller.utils.akka.ActorSystemComponent
import com.renvaro.controller.utils.types.ProperSerializable
import com.renvaro.controller.common.informationmodel.config.InformationmodelConfigComponent

import scala.concurrent.ExecutionContext

trait LocalSessionManagementComponent extends SessionComponent {
  this: AuthenticationComponent with SubjectComponent with BasicRoleComponent with AuthorizationComponent with ActorSystemComponent with InformationmodelConfigComponent =>

  /**
   * post-condition: this.localSessionTimout == newTimeout
   */
  def localSessionTimeout_=(newTimeout: scala.concurrent.duration.FiniteDuration): Unit
  def localSessionTimeout: scala.concurrent.duration.FiniteDuration
  
  /**
   * post-condition: this.remoteSessionTimeout == newTimeout
   */
  def remoteSessionTimeout_=(newTimeout: scala.concurrent.duration.FiniteDuration): Unit
  def remoteSessionTimeout: scala.concurrent.duration.FiniteDuration
  
  def isLocalSessionTimeoutEnabled_=(enabled: Boolean): Unit

  def isLocalSessionTimeoutEnabled: Boolean
  
  protected[this] def isLocalSessionTimeoutEnabledOverride: Option[Boolean]
  
  /*
   * post-condition: currentSession == session
   */
  protected[this] def currentSession_=(session: Session): Unit

  def currentSession: Session

  /**
   * True only when the current session's subject is in the Service role.
   */
  final def isServiceLoggedIn: Boolean = currentSession.isSubjectInRole(Service)

  def resetLocalSessionTimeout(): Unit

  /**
   * Indicates whether a subject, which is actually no AnonymousSubject, is logged in to this instance
   * locally.
   * 
   * @return  `true` if a subject is logged in to this instance locally,
   *          `false` otherwise.
   *
   * @see Session.isActive 
   */
  def isSubjectLoggedInLocally: Boolean

  def currentPermissionProfile: PermissionProfile
  
  def registerSessionChangeListener(listener: SessionChangeListener[Session]): Unit
  
  def unregisterSessionChangeListener(listener: SessionChangeListener[Session]): Unit

  def registerPermissionProfileChangeListener(listener: PermissionProfileChangeListener[PermissionProfile]): Unit

  def unregisterPermissionProfileChangeListener(listener: PermissionProfileChangeListener[PermissionProfile]): Unit

  def notifyPermissionProfileListeners(profile: PermissionProfile = permissionProfile(currentSession)): Unit

}

/**
 * All callbacks default to no-ops, so implementers override only what they need.
 */
trait SessionChangeListener[S <: SessionComponent#Session] {
  def onSessionChanged(newSession: S): Unit = {}

  def onAutoLogoutNotification(session: S, delay: scala.concurrent.duration.FiniteDuration): Unit = {}

  def onSessionTimeoutReset(session: S): Unit = {}

}

object SessionChangeListener {

  def apply[S <: SessionComponent#Session](
      onSessionChangedCallback: S=>Unit = {(s: S)=>},
      onAutoLogoutNotificationCallback: (S, scala.concurrent.duration.FiniteDuration)=>Unit = {(s: S, t: scala.concurrent.duration.FiniteDuration)=>},
      onSessionTimeoutResetCallback: S=>Unit = {(s: S) => }): SessionChangeListener[S] = new SessionChangeListener[S] {
    override def onSessionChanged(newSession: S): Unit = onSessionChangedCallback(newSession)

    override def onAutoLogoutNotification(session: S, delay: scala.concurrent.duration.FiniteDuration): Unit = onAutoLogoutNotificationCallback(session, delay)

    override def onSessionTimeoutReset(session: S): Unit = onSessionTimeoutResetCallback(session)

  }

}

trait PermissionProfileChangeListener[P <: AuthorizationComponent#PermissionProfile] {
  def onPermissionProfileChanged(newPermissionProfile: P): Unit

}

object PermissionProfileChangeListener {

  def apply[P <: AuthorizationComponent#PermissionProfile](
      permissionProfileChangedCallBack: P=>Unit = {(s: P) => }): PermissionProfileChangeListener[P] = new PermissionProfileChangeListener[P] {
    def onPermissionProfileChanged(newPermissionProfile: P): Unit = permissionProfileChangedCallBack(newPermissionProfile)
  }

}

/**
 * Provides session management for the authentication and logout of subjects.
 * Sessions are managed in memory of the running application.
 *
 * Listeners are notified (if they have been registered before) about session changes by
 * invoking their
 * [[com.renvaro.controller.common.informationmodel.auth.authentication.SessionChangeListener.onSessionChanged]]
 * method.
 */
trait DefaultLocalSessionManagement extends LocalSessionManagementComponent with AuthenticationComponent {
  this: SubjectComponent with BasicRoleComponent with AuthorizationComponent with ActorSystemComponent
    with EventSinkComponent with UserManagementModeComponent with UserManagementResultComponent
    with UserManagementPersistenceComponent with InformationmodelConfigComponent =>
    /**
     * Collection of all session listeners.
     *
     * @note   This field SHOULD NOT be accessed directly. Access SHOULD happen via the accessor methods.
     *
     * @see    #registerSessionChangeListener
     * @see    #unregisterSessionChangeListener
     */
    private[this] val sessionListeners: scala.collection.mutable.Set[SessionChangeListener[Session]] = scala.collection.mutable.Set.empty[SessionChangeListener[Session]]

    private[this] val permissionProfileListeners: scala.collection.mutable.Set[PermissionProfileChangeListener[PermissionProfile]] = scala.collection.mutable.Set.empty[PermissionProfileChangeListener[PermissionProfile]]
    
    implicit protected[this] def executionContext: ExecutionContext

    // Implicit formatters used by the login and logout events below: users appear by user name,
    // services by subject id.
    private[this] implicit val UserLocalizer: SubjectRemoteAwareLocalizer[StoredUser] = new SubjectRemoteAwareLocalizer[StoredUser] {
      override def format(user: StoredUser, locale: Locale): String = user.userName
    }

    private[this] implicit val ServiceLocalizer: SubjectRemoteAwareLocalizer[ServiceSubject] = new SubjectRemoteAwareLocalizer[ServiceSubject] {
      override def format(service: ServiceSubject, locale: Locale): String = service.subjectId.string
    }

    // Starts anonymous; volatile so readers on other threads, such as scheduler callbacks, see the
    // latest session.
    @volatile private[this] var _currentLocalSession: Session = LocalAnonymousSession

    /**
     * A [[Session]] that can be time-outed
     * 
     * @define SessionTimeoutReset Resetting the session timeout restarts the timer that ends this session
     *                             once the configured timeout has passed.
     *                             
     * @define SessionClose Also cancels the session timeout, if there is any
     * 
     */
    sealed trait ManagedSession extends Session {
      /**
       * Pending tasks of the latest reset; cleared by cancelSessionTimeout.
       */
      private[this] var autoLogoutNotifyTaskOpt: Option[Cancellable] = None
      private[this] var currentSessionTimeout: Option[Cancellable] = None
      private[this] val closed: AtomicBoolean = new AtomicBoolean(false)

      /** $SessionClose */
      def close(): Unit = {
        // Cancelling alone can miss a task that is already running; marking the session closed
        // makes such a task skip its action through isSessionTimeOutActive.
        cancelSessionTimeout()
        closed.set(true)
      }

      /** @inheritdoc */
      override def isClosed: Boolean = closed.get() 

      /** @inheritdoc */
      def isActive: Boolean = !isClosed
      
      /**
       * Must be implemented with the action that is performed on timeout of this session.
       * Return type of this function is `Unit`, any return values will be ignored.
       */
      protected[this] def onSessionTimeout(): Unit

      /**
       * Remote sessions always time out. For local ones the override, when present, wins over the
       * configured flag. Closed sessions never time out.
       */
      private[this] def isSessionTimeOutActive: Boolean = isActive && (isLocalSessionTimeoutEnabledOverride.getOrElse(isLocalSessionTimeoutEnabled) || (channel == Channel.Remote))

      /** $SessionTimeoutReset */
      def resetSessionTimeout(): Unit = {
        // Cancelling first means a reset replaces the pending tasks, so at most one warning and
        // one expiry are scheduled per session.
        cancelSessionTimeout()
        if (isSessionTimeOutActive) {
          val timeout = if(channel == Channel.Local) localSessionTimeout else remoteSessionTimeout
          if(channel == Channel.Local) {
            // Warns the listeners shortly before the local session expires
            autoLogoutNotifyTaskOpt = Some {
              // The warning fires a margin before expiry. Example: a 10 minute local timeout and a
              // 1 minute margin schedule the warning at 9 minutes, and listeners get a delay of 1
              // minute.
              actorSystem.scheduler.scheduleOnce(localSessionTimeout - informationmodelConfig.duration.localSessionExpirationMargin) {
                sessionListeners.synchronized {
                  // The task may still run after the session was closed or the timeout was
                  // disabled, so the condition is checked again when it fires.
                  if(isSessionTimeOutActive) {
                    sessionListeners.foreach {
                      _.onAutoLogoutNotification(this, informationmodelConfig.duration.localSessionExpirationMargin)
                    }
                  }
                }
              }
            }
          }

          currentSessionTimeout = Some {
            actorSystem.scheduler.scheduleOnce(timeout) {
              // Checked again at fire time for the same reason; for a local session
              // onSessionTimeout logs out, which replaces the current session.
              if(isSessionTimeOutActive) {
                onSessionTimeout()
              }
            }
          }
          
          sessionListeners.synchronized {
            sessionListeners.foreach(_.onSessionTimeoutReset(this))
          }
        }
      }

      /**
       * Cancels any session timeout that might have been registered for this session. */
      private[this] def cancelSessionTimeout(): Unit = {
        autoLogoutNotifyTaskOpt.foreach(_.cancel())
        currentSessionTimeout.foreach(_.cancel())
        autoLogoutNotifyTaskOpt = None
        currentSessionTimeout = None
      }

    }
    
    /**
     * Session which is logged in locally, it will timeout due to local session timeout settings
     * 
     * @inheritdoc
     */
    case class LocalSession(val subject: Subject,
                            val subjectMustChangePassword: Boolean) extends ManagedSession with ProperSerializable {
      val channel = Channel.Local

      /**
       * Action to be executed when this session times out.
       */
      protected[this] def onSessionTimeout() = {
        logout(this)
      }
    }
    
    /**
     * Session which is logged in remotely, it will timeout always  
     * 
     * @inheritdoc
     */
    case class RemoteSession(val subject: Subject,
                             val subjectMustChangePassword: Boolean) extends ManagedSession with ProperSerializable {
      val channel = Channel.Remote

      /**
       * Closes this session when it times out.
       */
      protected[this] def onSessionTimeout() = {
        close()
      }
      
    }

    // Anonymous sessions never close or time out, so close and reset do nothing.
    sealed abstract class AnonymousSession(val channel: Channel.Symbol) extends Session
    with ProperSerializable {
      // These values never change
      val subject: Subject = AnonymousSubject
      val isClosed: Boolean = false
      val isActive: Boolean = true
      val subjectMustChangePassword: Boolean = false

      def close(): Unit = { /* Do nothing */ }

      /** @inheritdoc */
      def resetSessionTimeout(): Unit = { /* Do nothing */ }
    }
    
    case object LocalAnonymousSession extends AnonymousSession(Channel.Local)
    case object RemoteAnonymousSession extends AnonymousSession(Channel.Remote)

    def newSession(subject: Subject,
                   channel: Channel.Symbol,
                   subjectMustChangePassword: Boolean): Session = {

      val session = channel match {
        case Channel.Local => LocalSession(subject, subjectMustChangePassword)
        case Channel.Remote => RemoteSession(subject, subjectMustChangePassword)
        case unhandled => throw new UnhandledSymbolException(unhandled)
      }

      // The timer starts at creation, so a new session can expire without any further activity.
      session.resetSessionTimeout()
      session
    }

    def currentSession: Session = _currentLocalSession
    
    def currentPermissionProfile: PermissionProfile = permissionProfile(currentSession)

    def authResult(subject: Subject, channel: Channel.Symbol): PartialFunction[AuthenticationResult, AuthenticationResult] = {
      case success@SubjectAuthenticated(session) => {
        // Only local sessions become the current session; remote sessions are only returned to the
        // caller.
        if(session.channel == Channel.Local) {
          currentSession.close()
          currentSession = session
        }

        subject match {
          case (user: StoredUser) => userLoggedInEvent(user, channel, UserInterfacePaths.UsersAuthenticationPath, Some(subject.subjectId),
            session = Some(SessionId(session.hashCode().toString))).submit()
          case (service: ServiceSubject) => serviceLoggedInEvent(service, channel, UserInterfacePaths.UsersAuthenticationPath, Some(subject.subjectId),
            session = Some(SessionId(session.hashCode().toString))).submit()
          case _ =>
        }
        success
      }
      // Any other result passes through unchanged, so the partial function covers every
      // AuthenticationResult.
      case res: AuthenticationResult => res
    }
    
    abstract override def authenticateSubject(subject: Subject, password: Password, channel: Channel.Symbol): scala.concurrent.Future[AuthenticationResult] = {
      // The stacked implementation authenticates first; session bookkeeping and events run
      // afterwards on executionContext.
      super.authenticateSubject(subject, password, channel).map(authResult(subject, channel))
    }

    abstract override def authenticateSubjectByVerifier(subject: Subject, verifier: (String, String => String) => Boolean, channel: Channel.Symbol): scala.concurrent.Future[AuthenticationResult] = {
      super.authenticateSubjectByVerifier(subject, verifier, channel).map(authResult(subject, channel))
    }

    abstract override def logout(session: Session): Unit = {
      super.logout(session)

      // If we logged out the current session we now turn into Anonymous.
      if(session == currentSession) {
        currentSession = LocalAnonymousSession
      }

      if (session.subject.isInstanceOf[StoredUser]) {
        // User logouts are reported only with user management enabled; service logouts are always
        // reported.
        if(isUserManagementEnabled) {
          userLoggedOutEvent(
            session.subject.asInstanceOf[StoredUser],
            session.channel,
            UserInterfacePaths.UsersAuthenticationPath,
            Some(session.subject.subjectId),
            session = Some(SessionId(session.hashCode().toString))).submit()
        }
      }
      if (session.subject.isInstanceOf[ServiceSubject]) {
        serviceLoggedOutEvent(
          session.subject.asInstanceOf[ServiceSubject],
          session.channel,
          UserInterfacePaths.UsersAuthenticationPath,
          Some(session.subject.subjectId),
          session = Some(SessionId(session.hashCode().toString))).submit()
      }
    }

    def isSubjectLoggedInLocally: Boolean = {
      val checkedSession = currentSession
      // The volatile field is read once so that all three checks see the same session.
      checkedSession.isActive && (checkedSession.channel == Channel.Local) && (checkedSession.subject match {
        case AnonymousSubject => false
        case SystemSubject => false
        case _: VisionizeSubject => false
        case _ => true
      })
    }

    // Holds the session listener lock while taking the permission profile lock; keep that order
    // everywhere to avoid deadlock.
    def registerSessionChangeListener(listener: SessionChangeListener[Session]): Unit = sessionListeners.synchronized {
      sessionListeners.add(listener)
      val session = currentSession
      // The new listener learns the current state at once, without waiting for the next change.
      listener.onSessionChanged(session)  // Notify the listener about the current state
      // Every permission profile listener is notified, not only ones tied to this listener.
      notifyPermissionProfileListeners(permissionProfile(session))
    }
    
    def unregisterSessionChangeListener(listener: SessionChangeListener[Session]): Unit = sessionListeners.synchronized { 
      sessionListeners.remove(listener) 
    }

    protected[this] def currentSession_=(session: Session): Unit = {
      // Throws IllegalArgumentException for a remote session; the field then keeps its previous
      // value and nobody is notified.
      require(session.channel == Channel.Local, "Application can only manage local sessions.")
      _currentLocalSession = session

      // Listeners run on the calling thread, which is a scheduler thread when a local session
      // times out.
      sessionListeners.synchronized {
        sessionListeners.foreach(_.onSessionChanged(session))
      }

      notifyPermissionProfileListeners(permissionProfile(session))
    }

    override def registerPermissionProfileChangeListener(listener: PermissionProfileChangeListener[PermissionProfile]): Unit = permissionProfileListeners.synchronized {
      permissionProfileListeners.add(listener)
      listener.onPermissionProfileChanged(currentPermissionProfile)
    }

    override def unregisterPermissionProfileChangeListener(listener: PermissionProfileChangeListener[PermissionProfile]): Unit = permissionProfileListeners.synchronized {
      permissionProfileListeners.remove(listener)
    }

    // The default profile is computed at call time from the current session.
    override def notifyPermissionProfileListeners(profile: PermissionProfile = permissionProfile(currentSession)): Unit = permissionProfileListeners.synchronized {
        permissionProfileListeners.foreach(_.onPermissionProfileChanged(profile))
    }

    /**
     * Notifies listeners that the current session has been active.
     *
     * This method is designed to notify the session management about actions from the currently logged in subject.
     * This will delay any auto-logout and prevent the subject to get logged off automatically while being interactively logged in.
     */
    def resetLocalSessionTimeout(): Unit = {
      // No-op while the current session is anonymous.
      currentSession.resetSessionTimeout()
    }


  /**
   * Logs out a local session (and ONLY a local session) and sets the current session
   * to [[LocalAnonymousSession]].
   *
   * @param session   The session to log out.
   *
   * @throws  IllegalArgumentException  If session is no local session.
   */
  def logoutLocalSession(session: Session): Unit = {
    require(session.channel == Channel.Local, "Local session management MUST NOT close remote sessions.")

    logout(session)
    // Set unconditionally, so the current session becomes anonymous even if another local session
    // was passed; when logout already did this, listeners are notified twice.
    currentSession = LocalAnonymousSession
  }
    
}
