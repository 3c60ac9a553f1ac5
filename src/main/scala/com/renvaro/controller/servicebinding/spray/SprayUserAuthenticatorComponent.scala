/*
 * Provides the authenticators that turn optional HTTP credentials into a future Session for the
 * service routes, and each of them issues a Basic challenge for the shared realm. Three fixed
 * variants ignore the credentials and return the local current session, a service session built
 * once per authenticator, or the remote anonymous session. UserAuthenticator looks the user name
 * up through userManagement and verifies the provided secret. It caches each outcome in an LRU map
 * keyed by credential token, guarded by synchronizing on the map, and resets the timeout of any
 * session it returns.
 */
package com.renvaro.controller.servicebinding.spray

import akka.http.scaladsl.model.HttpRequest
import akka.http.scaladsl.model.headers.{HttpChallenge, HttpCredentials}
import akka.http.scaladsl.server.directives.Credentials
import akka.http.scaladsl.server.directives.Credentials.Provided
import com.renvaro.controller.common.informationmodel.auth._
import com.renvaro.controller.common.informationmodel.auth.authentication.Channel
import com.renvaro.controller.servicebinding.spray.ServiceRouteComponent.Realm
import com.renvaro.controller.utils.akka.ActorSystemComponent
import com.renvaro.controller.utils.logging.Logging
import org.apache.commons.collections4.map.LRUMap

import scala.concurrent.{ExecutionContext, Future}

/**
 * AuthenticatorComponents for Spray / HttpServerCnxns.
 */
trait SprayUserAuthenticatorComponent {
  this: AbstractSprayComponent with ActorSystemComponent with Logging =>

  protected[this] val userManagement: AbstractUserManagement
  import userManagement._

  /**
   * Common trait for core Authenticators, that define a standard Challenge.
   */
  trait AuthenticatorWithDefaultChallenge extends AbstractAsyncAuthenticator[Session] {
    /**
     * Every authenticator answers a rejected login with the same Basic challenge for the shared
     * Realm.
     */
    def challengeForRequest(httpRequest: HttpRequest) = HttpChallenge(scheme = "Basic", realm = Realm)
  }

  /**
   * Authenticator, that holds a locally initialized session.
   */
  trait LocalSessionAuthenticator extends AuthenticatorWithDefaultChallenge {

    override def authenticate(userPass: Option[HttpCredentials]): Future[Option[Session]] =
      // currentSession is read again on each call, so the result follows whatever session is
      // current at that moment.
      Future.successful(Some(currentSession))
  }

  /**
   * Authenticator, that holds a service session.
   */
  trait ServiceSessionAuthenticator extends AuthenticatorWithDefaultChallenge {
    private[this] val serviceSession: Session =
      // Evaluated once when the authenticator is initialized, so every request shares this one
      // session, which never demands a password change.
      newSession(ServiceSubject("Local"), Channel.Local, subjectMustChangePassword = false)

    def authenticate(userPass: Option[HttpCredentials]): Future[Option[Session]] =
      Future.successful(Some(serviceSession))
  }

  /**
   * Authenticator, that handles anonymous sessions.
   */
  trait AnonymousAuthenticator extends AuthenticatorWithDefaultChallenge {

    override def authenticate(userPass: Option[HttpCredentials]): Future[Option[Session]] =
      Future.successful(Some(RemoteAnonymousSession))
  }

  /**
   * Trait for an authenticator, that supports Session based authentication.
   * Implicit spray credentials are the basis for session authentication.
   */
  trait UserAuthenticator extends AuthenticatorWithDefaultChallenge {
    /*
     * Simple LRU cache, that reuses already authenticated sessions, keyed by the credential token.
     */
    protected[this] val cache = new LRUMap[String, Option[Session]]()

    /**
     * The cache write, the timeout reset and the user lookup chaining all run on the actor
     * system's dispatcher.
     */
    implicit val ec: ExecutionContext = actorSystem.dispatcher

    override def authenticate(credential: Option[HttpCredentials]): Future[Option[Session]] = credential match {
      case None =>
        // A request without credentials gets the anonymous session rather than a rejection.
        Future.successful(Some(RemoteAnonymousSession))
      case Some(cred) =>
        def createNewSession(): Future[Option[Session]] = {
          val newSessionOptFut = authenticateUser(Credentials.apply(credential))
          // The entry is written only after the future succeeds, and a failed result (None) is
          // cached too. A later request with the same token then gets None back without any new
          // check.
          newSessionOptFut.foreach(sessOpt => cache.synchronized(cache.put(cred.token, sessOpt)))
          newSessionOptFut
        }

        // On a miss, LRUMap.get returns null, which Option turns into None, so fold starts a fresh
        // authentication.
        val session = Option(cache.synchronized(cache.get(cred.token))) // use the credential token as cache key
          .fold(createNewSession())(
            cachedValue =>
              cachedValue match {
                // A closed cached session triggers a new authentication, and its result overwrites
                // the stale entry.
                case Some(value) if value.isClosed => createNewSession()
                case value                         => Future.successful(value)
              })

        // Runs asynchronously once the future succeeds, for cached and new sessions alike.
        session.foreach(value => value.foreach(_.resetSessionTimeout())) // reset session timeout to not let it expire
        session
    }

    private[this] def authenticateUser(userPass: Credentials)(implicit ec: ExecutionContext): Future[Option[Session]] = {

      userPass match {
        case p @ Credentials.Provided(userName) =>
          userFor(userName).flatMap {
            // Services and users go through the same verification. Any other lookup result yields
            // None.
            case FoundService(subject) => authenticateUser(p, subject)
            case FoundUser(user)       => authenticateUser(p, user)
            case _                     => Future.successful(None)
          }
        case x =>
          logger.warn(s"Unsupported authentication credentials: $x")
          Future.successful(None)
      }
    }

    private[this] def authenticateUser(pass: Credentials, user: Subject)(
      implicit ec: ExecutionContext): Future[Option[Session]] = {

      pass match {
        case p: Provided =>
          authenticateSubjectByVerifier(user, (secret, hasher) => p.verify(secret, hasher), Channel.Remote).map {
            case SubjectAuthenticated(session) =>
              // A subject that must change its password is only given anonymous rights, not its
              // own session.
              if (session.subjectMustChangePassword) Some(RemoteAnonymousSession)
              else Some(session)
            case SubjectNotFound        => None
            case CredentialsAreInvalid  => None
          }
        case x =>
          logger.warn(s"Unsupported authentication credentials: $x")
          Future.successful(None)
      }
    }
  }
}
