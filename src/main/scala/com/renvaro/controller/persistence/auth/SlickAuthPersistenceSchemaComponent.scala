/*
 * Describes the authentication schema in Slick, with row case classes in Persistent and the
 * matching mapped tables in Tables. Subjects and Credentials generate their own ids, and the other
 * tables take those ids as keys. Each of those other tables points back through foreign keys that
 * block updates and deletes of the row they reference. Ids come back from the insert-returning
 * queries in the Subjects and Credentials objects and are then used for the dependent rows. Role
 * columns are stored through roleIso, and DateTime columns through the imported viaMillisIso.
 */
package com.renvaro.controller.persistence.auth

import com.renvaro.controller.common.informationmodel.auth.SubjectComponent
import com.renvaro.controller.common.informationmodel.auth.SubjectId
import com.renvaro.controller.persistence.implementation.slick.SlickComponent
import slick.sql.SqlProfile

trait SlickAuthPersistenceSchemaComponent extends SlickComponent {
  // This trait can only be mixed into something that also provides the subject and basic-role
  // components.
  self: SubjectComponent with com.renvaro.controller.common.informationmodel.auth.authorization.BasicRoleComponent =>
  import driver.api._
  import slick.lifted.{AbstractTable, ForeignKeyQuery}
  import com.renvaro.controller.persistence.Isos.Implicits._
  import com.renvaro.controller.persistence.Isos.DateTime.viaMillisIso

  /**
   * Writing a Role stores its canonicalName, and reading calls roleForCanonicalName on the stored
   * string. Changing a role's canonical name therefore changes how existing rows are read.
   */
  implicit protected[this] val roleIso = new Isomorphism[Role, String](_.canonicalName, roleForCanonicalName)

  protected[this] final type DBId = Long
  /**
   * Placeholder id for rows not yet inserted. Slick leaves AutoInc columns out of inserts, so -1
   * is never written and is later replaced by the generated key.
   */
  private[this] val dummyDBId: DBId = -1

  object Persistent {
    case class Subject(subjectDBId: DBId = dummyDBId, subjectId: SubjectId)
    /**
     * subjectDBId is both the primary key and a reference to Subjects, so each subject has at most
     * one User row.
     */
    case class User(subjectDBId: DBId, userName: String, userId: QuickLoginId, fullNameOpt: Option[String] = None, eMailOpt: Option[String] = None)
    case class SubjectInRole(userDBId: DBId, role: Role) {
      /**
       * Prints the role's canonical name instead of the Role object.
       */
      override def toString = s"SubjectInRole($userDBId,${role.canonicalName})"
    }
    /**
     * Holds only the generated id, and UsernamePasswordCredentials reuses it as its own key.
     */
    case class Credentials(dbId: DBId = dummyDBId)
    case class UserNamePasswordCredentials(credentialsDBId: DBId, algorithm: com.renvaro.controller.common.informationmodel.auth.authentication.Algorithm, salt: com.renvaro.controller.common.informationmodel.auth.authentication.Salt, hash: com.renvaro.controller.common.informationmodel.auth.authentication.Hash, lastChangedOpt: Option[org.joda.time.DateTime]) {
      /**
       * Prints the algorithm name and the plain salt and hash values rather than their wrapper
       * objects.
       */
      override def toString = s"UserNamePasswordCredentials($credentialsDBId,${algorithm.name},${salt.value},${hash.value},$lastChangedOpt)"
    }
    case class UserHasCredentials(userDBId: DBId, credentialsDBId: DBId)
    case class RecentlyLoggedInSubject(subjectDBId: DBId, lastLogin: org.joda.time.DateTime)
  }

  object Tables {

    // Foreign keys that restrict updates and deletes of the referenced rows
    trait RestrictingFkSupport { self: Table[_] =>
      /**
       * Both onUpdate and onDelete are Restrict, so the database rejects deleting a referenced
       * Subject, User or Credentials row while dependent rows exist. Dependents have to be deleted
       * first.
       */
      protected[this] final def fk[P, PU, TT <: AbstractTable[_], U](name: String, sourceColumns: P, targetTableQuery: TableQuery[TT])(targetColumns: (TT) => P)(implicit unpack: Shape[_ <: FlatShapeLevel, TT, U, _], unpackp: Shape[_ <: FlatShapeLevel, P, PU, _]): ForeignKeyQuery[TT, U] = {
        foreignKey(name, sourceColumns, targetTableQuery)(targetColumns, ForeignKeyAction.Restrict, ForeignKeyAction.Restrict)
      }
    }

    class Subjects(tag: Tag) extends Table[Persistent.Subject](tag, "Subjects") {

      def subjectDBId = column[DBId]("subjectDBId", O.PrimaryKey, O.AutoInc)
      def subjectId = column[SubjectId]("subjectId", SqlProfile.ColumnOption.NotNull)
      /**
       * Maps the two columns to and from Persistent.Subject through the case class's tupled apply
       * and unapply.
       */
      def * = (subjectDBId, subjectId) <> ((Persistent.Subject.apply _).tupled, Persistent.Subject.unapply)
    }

    object Subjects {
      val query = TableQuery[Subjects]
      /**
       * Inserts a row and copies the generated key into it. For example, Subject(-1, s) comes back
       * as Subject(42, s) when the database assigns 42.
       */
      val subjectsWithDBId = query returning query.map(_.subjectDBId) into { case ((subject, dbId)) => subject.copy(subjectDBId = dbId) }
    }

    class Users(tag: Tag) extends Table[Persistent.User](tag, "Users") with RestrictingFkSupport {

      def subjectDBId = column[DBId]("subjectDBId", O.PrimaryKey)
      def userName = column[String]("userName", SqlProfile.ColumnOption.NotNull)
      def userId = column[QuickLoginId]("userId", SqlProfile.ColumnOption.NotNull)
      /**
       * The fullname and email columns may be NULL, and the .? in * turns them into fullNameOpt
       * and eMailOpt.
       */
      def fullName = column[String]("fullname", SqlProfile.ColumnOption.Nullable)
      def eMail = column[String]("email", SqlProfile.ColumnOption.Nullable)
      /**
       * Unique indexes make inserting a second user with the same userName or userId fail.
       */
      def idxUN = index("idx_UN", userName, unique = true)
      def idxUI = index("idx_UI", userId, unique = true)
      def * = (subjectDBId, userName, userId, fullName.?, eMail.?) <> ((Persistent.User.apply _).tupled, Persistent.User.unapply)

      def subject = fk("subjectFK", subjectDBId, Subjects.query)(_.subjectDBId)
    }

    object Users {
      val query = TableQuery[Users]
    }

    class SubjectInRole(tag: Tag) extends Table[Persistent.SubjectInRole](tag, "SubjectInRole") with RestrictingFkSupport {

      def subjectDBId = column[DBId]("subjectDBId", SqlProfile.ColumnOption.NotNull)
      def role = column[Role]("role", SqlProfile.ColumnOption.NotNull)

      /**
       * The composite key lets a subject hold many roles but each role only once.
       */
      def pk = primaryKey("pk", (subjectDBId, role))
      def * = (subjectDBId, role) <> ((Persistent.SubjectInRole.apply _).tupled, Persistent.SubjectInRole.unapply)

      def subject = fk("subjectFK", subjectDBId, Subjects.query)(_.subjectDBId)
    }

    object SubjectInRole {
      val query = TableQuery[SubjectInRole]
    }

    class Credentials(tag: Tag) extends Table[Persistent.Credentials](tag, "Credentials") {

      def dbId = column[DBId]("dbId", O.PrimaryKey, O.AutoInc)
      def * = dbId <> (Persistent.Credentials.apply _, Persistent.Credentials.unapply)
    }

    object Credentials {
      val query = TableQuery[Credentials]
      /**
       * Same insert-and-copy pattern as in Subjects, filling the generated dbId into the
       * Credentials row.
       */
      val subjectsWithDBId = query returning query.map(_.dbId) into { case ((credentials, dbId)) => credentials.copy(dbId = dbId) }
    }

    class UsernamePasswordCredentials(tag: Tag) extends Table[Persistent.UserNamePasswordCredentials](tag, "UsernamePasswordCredentials") with RestrictingFkSupport {

      /**
       * The key is also a reference to Credentials.dbId, so the Credentials row must be inserted
       * first and there is at most one password record per credentials id.
       */
      def credentialsDBId = column[DBId]("credentialsDBId", O.PrimaryKey)
      def algorithm = column[com.renvaro.controller.common.informationmodel.auth.authentication.Algorithm]("algorithm", SqlProfile.ColumnOption.NotNull)
      def salt = column[com.renvaro.controller.common.informationmodel.auth.authentication.Salt]("salt", SqlProfile.ColumnOption.NotNull)
      def pwdHash = column[com.renvaro.controller.common.informationmodel.auth.authentication.Hash]("pwdHash", SqlProfile.ColumnOption.NotNull)
      def lastChangedOpt = column[org.joda.time.DateTime]("lastChangedOpt", SqlProfile.ColumnOption.Nullable)
      def * = (credentialsDBId, algorithm, salt, pwdHash, lastChangedOpt.?) <> ((Persistent.UserNamePasswordCredentials.apply _).tupled, Persistent.UserNamePasswordCredentials.unapply)

      def credentials = fk("credentialsFK", credentialsDBId, Credentials.query)(_.dbId)
    }

    object UsernamePasswordCredentials {
      val query = TableQuery[UsernamePasswordCredentials]
    }

    class UserHasCredentials(tag: Tag) extends Table[Persistent.UserHasCredentials](tag, "UserHasCredentials") with RestrictingFkSupport {

      def userDBId = column[DBId]("userDBId", SqlProfile.ColumnOption.NotNull)
      def credentialsDBId = column[DBId]("credentialsDBId", SqlProfile.ColumnOption.NotNull)
      /**
       * Links users to credentials many-to-many, and the composite key rejects a duplicate pair.
       */
      def pk = primaryKey("pk", (userDBId, credentialsDBId))
      def * = (userDBId, credentialsDBId) <> ((Persistent.UserHasCredentials.apply _).tupled, Persistent.UserHasCredentials.unapply)

      /**
       * References Users rather than Subjects, so the user row has to exist before credentials are
       * linked to it.
       */
      def user = fk("userFK", userDBId, Users.query)(_.subjectDBId)
      def credentials = fk("credentialsFK", credentialsDBId, Credentials.query)(_.dbId)
    }

    object UserHasCredentials {
      val query = TableQuery[UserHasCredentials]
    }

    class RecentlyLoggedInSubjects(tag: Tag) extends Table[Persistent.RecentlyLoggedInSubject](tag, "RecentlyLoggedInSubjects") with RestrictingFkSupport {

      /**
       * One row per subject: recording a later login must update the existing row, because
       * inserting a second one breaks the primary key.
       */
      def subjectDBId = column[DBId]("subjectDBId", O.PrimaryKey)
      def lastLogin = column[org.joda.time.DateTime]("lastLogin", SqlProfile.ColumnOption.NotNull)
      def * = (subjectDBId, lastLogin) <> ((Persistent.RecentlyLoggedInSubject.apply _).tupled, Persistent.RecentlyLoggedInSubject.unapply)

      def subject = fk("subjectFK", subjectDBId, Subjects.query)(_.subjectDBId)
    }

    object RecentlyLoggedInSubjects {
      val query = TableQuery[RecentlyLoggedInSubjects]
    }

  }

}
