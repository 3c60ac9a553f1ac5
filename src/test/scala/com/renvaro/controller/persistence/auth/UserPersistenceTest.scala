/*
 * Stores, reads, validates and deletes users through a subclass of the instrument controller's
 * user management, backed by an auth database in a temporary directory. withUsers starts an actor
 * system whose config points the database at that directory, hands the test a Users instance and
 * then terminates the system. The upgrade test opens the same directory twice, the second time
 * with a newer version and an upgrade procedure. It then checks the table directly over JDBC.
 */
package com.renvaro.controller.persistence.auth

import java.io.File
import java.nio.file.Files
import java.sql.DriverManager
import java.util.Locale

import akka.actor.ActorSystem
import akka.testkit.TestProbe
import com.renvaro.controller.common.informationmodel.auth.authentication.Password._
import com.renvaro.controller.utils.text.{LocalizationComponent, ResourceKey}
import com.typesafe.config.ConfigFactory
import com.valsavel.bpc.auth.InstrumentControllerUserManagement
import org.junit.Assert._
import org.junit.Test

import scala.concurrent.Await
import scala.concurrent.duration._

/** Users stored in and read back from the auth database, through the user management the program builds. */
class UserPersistenceTest {

  /**
   * Has no localized texts, so every lookup yields its default.
   */
  private object NoTexts extends LocalizationComponent {
    object localization extends Localization {
      def hasLocalization(key: ResourceKey) = false
      def localizedWithDefault(key: ResourceKey, default: => String, locale: Locale) = default
    }
  }

  private class Users(system: ActorSystem) extends InstrumentControllerUserManagement(
    system, TestProbe()(system).ref, _ => (), system.dispatcher, NoTexts.localization) {
    // Username and password mode is set before any user is stored with password credentials.
    currentUserManagementMode = com.renvaro.controller.common.informationmodel.auth.UserManagementMode.UserNamePassword
    /** The stored user, or the result that refused it. */
    def store(user: NewUser, password: String): Either[StoreNewUserResult, StoredUser] =
      // Blocks up to 10 s for the store result, turning NewUserStored into Right and any other
      // result into Left.
      Await.result(storeNewUser(user, createUsernamePasswordCredentials(password.asPassword)), 10.seconds) match {
        case NewUserStored(stored) => Right(stored)
        case other => Left(other)
      }
    def delete(user: StoredUser) = Await.result(deleteUser(user), 10.seconds)
  }

  private def withUsers(dir: File, extraConfig: String = "")(test: Users => Unit): Unit = {
    // The extra settings go inside the same AuthPersistenceDatabase block, and all other settings
    // fall back to the loaded configuration.
    val config = ConfigFactory.parseString(
      s"""com.renvaro.controller.persistence.AuthPersistenceDatabase { storagePath = "${dir.getPath}"
         |$extraConfig }""".stripMargin).withFallback(ConfigFactory.load())
    val system = ActorSystem("UserPersistenceTest", config)
    // The system is terminated even when the test fails, waiting up to 10 s.
    try test(new Users(system)) finally Await.ready(system.terminate(), 10.seconds)
  }

  private def await[A](f: scala.concurrent.Future[A]): A = Await.result(f, 10.seconds)

  @Test def usersAreStoredAndReadBack(): Unit = withUsers(Files.createTempDirectory("auth").toFile) { users =>
    import users._
    val alice = NewUser("alice", 7, Admin, Some("Alice A."))
    assertEquals(Right(alice.toStoredUser), store(alice, "secret"))
    // The same user name under another id is refused with UserAlreadyExists.
    assertEquals(Left(UserAlreadyExists), store(alice.copy(userId = 8), "other"))
    store(NewUser("bob", 12), "pw")

    assertEquals(Set("alice", "bob"), await(allUsers).map(_.userName).toSet)
    assertEquals(FoundUser(alice.toStoredUser), await(userForUserName("alice")))
    assertEquals(Seq("bob"), await(findUsersByName("b")).map(_.userName))
    // Stored without a change time, so the password counts as a one-time password.
    assertEquals(CredentialsAreValid(true), await(validatePassword(alice.toStoredUser, "secret".asPassword)))
    assertEquals(CredentialsAreInvalid, await(validatePassword(alice.toStoredUser, "wrong".asPassword)))
    assertEquals(UserRemoved, delete(alice.toStoredUser))
    assertEquals(SubjectDoesNotExist, await(userForUserName("alice")))
  }

  @Test def storedUsersSurviveASchemaUpgrade(): Unit = {
    val dir = Files.createTempDirectory("auth").toFile
    withUsers(dir)(users => users.store(users.NewUser("carol", 3), "pw"))
    // Version 1.1.0 comes with one upgrade procedure that adds a phone column to the Users table,
    // and carol must still be there afterwards.
    withUsers(dir, """version = "1.1.0", upgradeProcedures.1.1.0 = ["ALTER TABLE \"Users\" ADD COLUMN \"phone\" TEXT"]""") { users =>
      assertEquals(Seq("carol"), await(users.allUsers).map(_.userName))
    }
    val connection = DriverManager.getConnection("jdbc:sqlite:" + new File(dir, "auth.persistence.db"))
    try assertTrue(connection.createStatement().executeQuery("SELECT name FROM pragma_table_info('Users') WHERE name = 'phone'").next())
    finally connection.close()
  }
}
