/*
 * The trait gathers the outcomes of user-management operations into one sealed Result hierarchy,
 * split into GoodResult and BadResult. Each operation has its own marker trait, and each concrete
 * outcome mixes in every marker trait it can answer. A single value such as UnAuthorizedAccess can
 * therefore be the failure of many operations, and callers match on the operation's trait. The
 * self-type means the trait can only be mixed into a SubjectComponent.
 */
package com.renvaro.controller.common.informationmodel.auth

import com.renvaro.controller.utils.performance._
import com.renvaro.controller.common.informationmodel.auth.authentication._
import com.renvaro.controller.utils.compiler.CompilerHelper
import com.renvaro.controller.utils.types.ProperSerializable

trait UserManagementResultComponent { this: SubjectComponent =>
  /**
   * Every outcome is a case object or case class, which supplies the Product part. Because the
   * trait is sealed, all of its subtypes live here, so the compiler can check matches over them
   * for exhaustiveness.
   */
  sealed trait Result extends Product with ProperSerializable
  
  sealed trait GoodResult extends Result
  sealed trait BadResult extends Result
  
  case object UserRemoved extends GoodResult with RemoveUserResult
  /**
   * Being protected[this], this result is visible only inside the same component instance.
   */
  protected[this] case class NewUserStored(storedUser: StoredUser) extends StoreNewUserResult with GoodResult
  case class UserAdded(storedUser: StoredUser, oneTimePW: Password) extends AddUserResult with GoodResult
  case class PasswordReset(oneTimePW: Password) extends GoodResult with ResetPasswordResult
  case object PasswordChanged extends GoodResult with ChangePasswordResult
  sealed trait GoodChangeSubjectResult extends GoodResult with ChangeSubjectResult {
    def subject: Subject
    // keeps the reference to the enclosing component, which the extractor below checks
    CompilerHelper.use(UserManagementResultComponent.this)
  }
  object GoodChangeSubjectResult{
    /**
     * The extractor takes Any, so it can be used in a match over any value. EmailChanged(u) yields
     * Maybe(u), while UserRemoved yields Maybe.Nothing.
     */
    def unapply(result: Any): Maybe[Subject] = result match {
      case good: GoodChangeSubjectResult ⇒ Maybe(good.subject)
      case _ ⇒ Maybe.Nothing 
    }
  }
  case class QuickLoginIdChanged(subject: StoredUser) extends GoodChangeSubjectResult with ChangeQuickLoginIdResult 
  case class FullNameChanged(subject: StoredUser) extends GoodChangeSubjectResult with ChangeFullNameResult 
  case class EmailChanged(subject: StoredUser) extends GoodChangeSubjectResult with ChangeEmailResult 
  case class RolesAdded(subject: StoredUser) extends GoodChangeSubjectResult with AddRolesResult 
  case class RolesRemoved(subject: StoredUser) extends GoodChangeSubjectResult with RemoveRolesResult 
  case class ModeChanged(newMode: UserManagementMode.Symbol) extends ModeChangeResult with GoodResult
  
  /**
   * The same object is the duplicate-user failure for both adding a user and storing a new user.
   */
  case object UserAlreadyExists extends AddUserResult with StoreNewUserResult with BadResult
  protected[this] case object UserHasNoUserNamePasswordCredentials extends BadResult with GetUserNamePasswordCredentials
  case object QuickLoginIdAlreadyOccupied extends BadResult with ChangeQuickLoginIdResult
  case object NoRoleLeft extends BadResult with RemoveRolesResult
  /**
   * The same object is the failure both when replacing username/password credentials and when
   * changing the mode.
   */
  case object CredentialsIncomplete extends ReplaceUsernamePasswordCredentialsResult with ModeChangeResult with BadResult
  
  case object UsernamePasswordCredentialsReplaced extends ReplaceUsernamePasswordCredentialsResult with GoodResult
  
  /**
   * This object is a failure for every operation trait except UserLookupResult,
   * UserManagementTurnOnResult and ReplaceUsernamePasswordCredentialsResult.
   */
  case object UnAuthorizedAccess extends RemoveUserResult with StoreNewUserResult with AddUserResult with ChangePasswordResult with ResetPasswordResult with ChangeQuickLoginIdResult with ChangeFullNameResult with ChangeEmailResult with AddRolesResult with RemoveRolesResult with GetUserNamePasswordCredentials with ModeChangeResult with BadResult
  case object SubjectDoesNotExist extends BadResult with RemoveUserResult with ChangePasswordResult with ResetPasswordResult with ChangeQuickLoginIdResult with ChangeFullNameResult with ChangeEmailResult with AddRolesResult with RemoveRolesResult with UserLookupResult with GetUserNamePasswordCredentials
  
  protected[this] case class UserNamePasswordCredentialsOfUser(credentials: UserNamePasswordCredentials) extends GoodResult with GetUserNamePasswordCredentials
  case class UserManagementTurnedOn(mode: UserManagementMode.Symbol, admin: StoredUser) extends UserManagementTurnOnResult with GoodResult
  /**
   * This is the companion object of the GoodResult trait, and it serves as a plain success value
   * with no payload.
   */
  case object GoodResult extends GoodResult
  
  
  /**
   * A lookup ends in FoundUser, FoundService or SubjectDoesNotExist.
   */
  sealed trait UserLookupResult extends Result
  case class FoundUser(user: StoredUser) extends GoodResult with UserLookupResult
  case class FoundService(subject: ServiceSubject) extends GoodResult with UserLookupResult
  
  sealed trait AddRolesResult extends ChangeSubjectResult
  sealed trait ChangeSubjectResult extends Result
  sealed protected[this] trait GetUserNamePasswordCredentials extends Result
  sealed trait ChangeQuickLoginIdResult extends ChangeSubjectResult
  sealed trait ChangeFullNameResult extends ChangeSubjectResult
  sealed trait ChangeEmailResult extends ChangeSubjectResult
  sealed trait RemoveRolesResult extends ChangeSubjectResult
  /**
   * Because this trait extends ChangePasswordResult, a match on ChangePasswordResult must also
   * handle PasswordReset.
   */
  sealed trait ResetPasswordResult extends ChangePasswordResult
  sealed trait ChangePasswordResult extends Result
  sealed trait ModeChangeResult extends Result
  sealed trait UserManagementTurnOnResult extends Result
  sealed trait ReplaceUsernamePasswordCredentialsResult extends Result
  /**
   * Because this trait extends AddUserResult, NewUserStored also counts as an add-user outcome.
   * Unlike its siblings, the trait is not sealed.
   */
  protected[this] trait StoreNewUserResult extends AddUserResult
  sealed trait AddUserResult extends Result 
  sealed trait RemoveUserResult extends Result
}
