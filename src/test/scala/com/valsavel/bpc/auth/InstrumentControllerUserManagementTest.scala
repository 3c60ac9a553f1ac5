/*
 * Exercises login, logout, user creation, the one-time password change and role assignment through
 * InstrumentControllerUserManagement, with its user database in a fresh temporary directory. The
 * users object switches to user-name-and-password mode and creates the default administrator. Its
 * members are imported, so the tests call them directly. Every emitted event is collected in a
 * queue, so tests can check which event types occurred. Futures are awaited for up to ten seconds.
 */
package com.valsavel.bpc.auth

import java.nio.file.Files
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue

import akka.actor.ActorSystem
import akka.testkit.{TestKit, TestProbe}
import com.renvaro.controller.common.informationmodel.auth.UserManagementMode
import com.renvaro.controller.common.informationmodel.auth.authentication.{Channel, Password}
import com.renvaro.controller.common.informationmodel.events.{Event, EventSink, Events}
import com.renvaro.controller.utils.text.{LocalizationComponent, ResourceKey}
import com.typesafe.config.ConfigFactory
import org.junit.Assert._
import org.junit.{After, Test}

import scala.collection.JavaConverters._
import scala.concurrent.duration._
import scala.concurrent.{Await, Future}

/** Authentication and user management as the program assembles them, on the SQLite user store. */
class InstrumentControllerUserManagementTest {
  /**
   * Each test instance gets a new temporary directory, which keeps every test's user store apart.
   */
  private[this] val dir = Files.createTempDirectory("auth").toFile
  /**
   * Only the storage path is overridden; every other setting falls back to the loaded default
   * config.
   */
  implicit val system: ActorSystem = ActorSystem("UserManagementTest", ConfigFactory.parseString(
    s"""com.renvaro.controller.persistence.AuthPersistenceDatabase.storagePath = "${dir.getPath}"""").withFallback(ConfigFactory.load()))

  @After def shutdown(): Unit = TestKit.shutdownActorSystem(system)

  /**
   * A concurrent queue is used because the sink may be called on dispatcher threads while the test
   * thread reads it.
   */
  private[this] val events = new ConcurrentLinkedQueue[Event]
  /**
   * Only the event type ids are compared, as a set, so order and repeats do not matter.
   */
  private[this] def eventTypes = events.asScala.map(_.typeId).toSet

  private[this] object Texts extends LocalizationComponent {
    /**
     * Reports no localization for any key, so every text falls back to its default.
     */
    implicit val localization: Localization = new Localization {
      def hasLocalization(key: ResourceKey): Boolean = false
      def localizedWithDefault(key: ResourceKey, default: => String, locale: Locale): String = default
    }
  }

  /** Turns user management on with its default administrator, as a mode switch of the program would. */
  private[this] object users extends InstrumentControllerUserManagement(system, TestProbe().ref,
    new EventSink { def apply(event: Event): Unit = events.add(event) }, system.dispatcher, Texts.localization) {
    currentUserManagementMode = UserManagementMode.UserNamePassword
    /**
     * The first element of the awaited pair is the stored administrator. The object body runs on
     * first access, so the admin exists before any test uses it.
     */
    val admin: StoredUser = await(createDefaultAdministrator(UserManagementMode.UserNamePassword, "admin", password("admin-pw")))._1
  }
  import users._

  private[this] def await[A](f: Future[A]): A = Await.result(f, 10.seconds)
  private[this] def password(s: String) = new Password(s.toCharArray)
  /**
   * Any outcome other than SubjectAuthenticated fails the test, and the failure message names the
   * subject and the outcome.
   */
  private[this] def login(subject: Subject, pw: String): Session = await(authenticateSubject(subject, password(pw), Channel.Local)) match {
    case SubjectAuthenticated(session) => session
    case other => throw new AssertionError(s"login of $subject failed: $other")
  }

  @Test def loginFailsWithWrongPasswordAndSucceedsUntilLogout(): Unit = {
    assertEquals(CredentialsAreInvalid, await(authenticateSubject(admin, password("wrong"), Channel.Local)))
    // The anonymous subject has no stored user, so even the admin's password yields
    // SubjectNotFound.
    assertEquals(SubjectNotFound, await(authenticateSubject(AnonymousSubject, password("admin-pw"), Channel.Local)))
    assertFalse(isSubjectLoggedInLocally)

    val session = login(admin, "admin-pw")
    assertEquals(session, currentSession)
    assertTrue(isSubjectLoggedInLocally)
    assertTrue(permissionProfile(session).subjectMayAddUser)

    logout(session)
    assertFalse(isSubjectLoggedInLocally)
    // After logout, the current session no longer grants permission to add users.
    assertFalse(permissionProfile(currentSession).subjectMayAddUser)
    assertTrue(Set(Events.userLoggedInEvent.typeId, Events.userLoggedOutEvent.typeId).subsetOf(eventTypes))
  }

  @Test def adminAddsUserWhoChangesOneTimePasswordAndGetsRoles(): Unit = {
    val adminSession = login(admin, "admin-pw")
    // The pattern throws a MatchError if addUser answers with anything other than UserAdded.
    val UserAdded(operator, oneTimePassword) = await(addUser(NewUser("operator", 2, UserLevel1), adminSession))
    assertTrue(eventTypes.contains(Events.userAdded.typeId))

    // The one-time password arrives as a char array. The session opened with it must demand a
    // password change.
    val firstSession = login(operator, new String(oneTimePassword.value))
    assertTrue(firstSession.subjectMustChangePassword)
    // A session that still has to change its password may not add users.
    assertEquals(UnAuthorizedAccess, await(addUser(NewUser("intruder", 3), firstSession)))
    assertEquals(PasswordChanged, await(changePassword(operator, password("operator-pw"), firstSession)))
    assertFalse(login(operator, "operator-pw").subjectMustChangePassword)

    val adminAgain = login(admin, "admin-pw")
    await(addRoles(operator, Set(UserLevel2), adminAgain))
    val FoundUser(stored) = await(userForUserName("operator"))
    // Adding UserLevel2 makes it the widest role, above the UserLevel1 the user was created with.
    assertEquals(UserLevel2, stored.roleWithWidestAccess)
  }
}
