/*
 * Checks a subject's password, or a caller-supplied verifier, and opens a session for subjects
 * that pass. Stored users are checked against credentials fetched from persistence. The service
 * and VisionizeSubject accounts use fixed credentials held in memory, and any other subject is
 * reported as not found. validatePassword produces the outcome, and authenticateSubject turns a
 * valid one into a session. The concrete class must supply the self-type components and an
 * execution context.
 */
package com.renvaro.controller.common.informationmodel.auth.authentication

import com.renvaro.controller.common.informationmodel.auth.SubjectComponent
import com.renvaro.controller.common.informationmodel.auth.UserManagementPersistenceComponent
import com.renvaro.controller.common.informationmodel.auth.UserManagementResultComponent
import com.renvaro.controller.common.informationmodel.auth.authorization.BasicRoleComponent
import org.joda.time.DateTime
import org.mindrot.jbcrypt.BCrypt
import scala.concurrent.ExecutionContext
import scala.concurrent.Future

trait DefaultAuthenticationComponent extends AuthenticationComponent {
    this: BasicRoleComponent with SubjectComponent with SessionComponent with UserManagementResultComponent with UserManagementPersistenceComponent =>

    /**
     * Built once per component instance from the companion's fixed passwords; these take the place
     * of persisted credentials for the built-in accounts.
     */
    private[this] val ServiceCredentials = createUsernamePasswordCredentials(new Password(DefaultAuthenticationComponent.DefaultServicePassword), Some(DateTime.now))
    private[this] val VisionizeCredentials = createUsernamePasswordCredentials(new Password(DefaultAuthenticationComponent.DefaultVisionizePassword), Some(DateTime.now))
    /**
     * The mixing class must provide this; every Future map, flatMap and for-comprehension here
     * runs on it.
     */
    protected[this] implicit def executionContext: ExecutionContext

    /**
     * A missing subject gives SubjectNotFound; no credentials or any unrecognized lookup result
     * gives CredentialsAreInvalid; only actual stored credentials are checked against the
     * password.
     */
    def validatePassword(subject: Subject, password: Password): Future[ValidationResult] = subject match {
        case stored: StoredUser => for {
            credentials <- getUsernamePasswordCredentials(stored)
        } yield credentials match {
            case SubjectDoesNotExist => SubjectNotFound
            case UserHasNoUserNamePasswordCredentials => CredentialsAreInvalid
            case x: UserNamePasswordCredentialsOfUser => validatePasswordAgainstCredentials(password, x.credentials)
            case _ => CredentialsAreInvalid
        }
        case _: VisionizeSubject => validateWithoutOneTimeLogin(password, VisionizeCredentials) // We don't one-time log visionize out.
        case _: ServiceSubject => validateWithoutOneTimeLogin(password, ServiceCredentials) // We don't one-time log service out.
        case _ => Future successful { SubjectNotFound }
    }

    /**
     * Success always comes back with isOnetime false, whatever the credentials say; failures pass
     * through unchanged in an already completed Future.
     */
    private[this] def validateWithoutOneTimeLogin(password: Password, credentials: UserNamePasswordCredentials): Future[ValidationResult] = {
        val validationResult = validatePasswordAgainstCredentials(password, credentials) 
        val result = validationResult match {
            case x: CredentialsAreValid => x.copy(isOnetime = false)
            case x: ValidationResult => x
        }
        Future.successful(result)
    }

    /**
     * The session's one-time flag comes from validation. For non-service subjects the result waits
     * on addRecentlyLoggedIn, so if that fails the whole Future fails even after a matching
     * password.
     */
    def authenticateSubject(subject: Subject, password: Password, channel: Channel.Symbol): Future[AuthenticationResult] = {
        validatePassword(subject, password) flatMap {
            case CredentialsAreValid(isOnetime) => {
                val subjectAuthenticated = SubjectAuthenticated(newSession(subject, channel, isOnetime))
                subject match {
                    case _: ServiceSubject => Future successful subjectAuthenticated
                    case _ => addRecentlyLoggedIn(subject) map { _ => subjectAuthenticated }
                }
            }
            case result: AuthenticationResult => Future successful result
        }
    }

    /**
     * The verifier decides the match, so no plaintext password reaches this component. Unlike
     * authenticateSubject, no recent login is recorded here.
     */
    def authenticateSubjectByVerifier(subject: Subject, verifier: (String, String => String) => Boolean, channel: Channel.Symbol): Future[AuthenticationResult] = {
        subject match {
            case x: StoredUser => for {
                c <- getUsernamePasswordCredentials(x)
            } yield {
                c match {
                    case SubjectDoesNotExist => SubjectNotFound
                    case UserHasNoUserNamePasswordCredentials => CredentialsAreInvalid
                    case UserNamePasswordCredentialsOfUser(cred) => validateCredentialsByVerifier(subject, verifier, cred, channel)
                    case _ => CredentialsAreInvalid
                }
            }

            case _: VisionizeSubject => Future successful validateCredentialsByVerifier(subject, verifier, VisionizeCredentials, channel)
            case _: ServiceSubject => Future successful validateCredentialsByVerifier(subject, verifier, ServiceCredentials, channel)
            case _ => Future successful SubjectNotFound
        }
    }

    // The verifier gets the stored hash and a function hashing a candidate password with the stored salt.
    private def validateCredentialsByVerifier(subject: Subject, verifier: (String, String => String) => Boolean, cred: UserNamePasswordCredentials, channel: Channel.Symbol): AuthenticationResult =
        // For example, a verifier returning hashFn(candidate) == storedHash succeeds only for the
        // right password.
        if(verifier(cred.hash.value, (pw: String) => BCrypt.hashpw(pw, cred.salt.value)))
            // lastChangedOpt = None gives a one-time session; Some(time) gives a normal one.
            SubjectAuthenticated(newSession(subject, channel, cred.lastChangedOpt.isEmpty))
        else CredentialsAreInvalid
}

/**
 * Fixed passwords for the built-in accounts, held as char arrays.
 */
object DefaultAuthenticationComponent {
    val DefaultServicePassword = "<service-password>".toCharArray
    val DefaultVisionizePassword = "<visionize-password>".toCharArray
}
