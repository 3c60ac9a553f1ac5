/*
 * Runs Slick DBIO actions synchronously on the calling thread. Any non-fatal failure becomes a
 * FatalErrorException, which is handled by an implicit FatalErrorPolicy. Every entry point goes
 * through trying, which, unless allowConcurrentQueries is overridden, marks a query as in flight
 * in a shared AtomicReference and reports an overlapping call. Under Rethrow the exception reaches
 * the caller; under Lockdown it is logged and escalated, and corruption causes recognised by the
 * companion's extractors also start a repeating DatabaseCorruptionBroadcast. EitherT helpers roll
 * back on Left and merge both sides, and executeActionWithRetries reruns actions failing with busy
 * or read-only SQLite codes.
 */
package com.renvaro.controller.persistence

import java.sql.SQLException
import com.renvaro.controller.persistence.SlickDatabaseAccess.FatalErrorDatabaseCorruptionException
import com.renvaro.controller.persistence.implementation.slick.fp.EitherT
import com.renvaro.controller.common.informationmodel.events.notification.DatabaseCorruptionBroadcast
import java.util.concurrent.atomic.AtomicReference
import scala.concurrent.{ExecutionContext, Future}
import scala.concurrent.duration._
import com.renvaro.controller.persistence.implementation.slick.SlickComponent
import scala.concurrent.Await
import com.renvaro.controller.utils.environment.{
  FatalErrorException,
  FatalErrorRaiseComponent
}
import com.renvaro.controller.utils.exception.RichThrowable
import com.renvaro.controller.utils.logging.Logging
import scala.util.control.NonFatal
import org.sqlite.SQLiteErrorCode
import org.sqlite.SQLiteException
import SlickDatabaseAccess.FatalErrorPolicy
import com.renvaro.controller.persistence.implementation.slick.SlickHelperMethodsComponent
import scala.language.higherKinds
import com.renvaro.controller.utils.akka.ActorSystemComponent

object SlickDatabaseAccess {

  /**
   * Decides in trying what happens to a FatalErrorException: Rethrow throws it to the caller, and
   * Lockdown logs it and escalates it; the blocking methods default to Lockdown.
   */
  sealed trait FatalErrorPolicy extends com.renvaro.controller.utils.types.ProperSerializable

  object FatalErrorPolicy extends Serializable {
    case object Rethrow extends FatalErrorPolicy
    case object Lockdown extends FatalErrorPolicy

    /**
     * Import only one of these; both have the same type, so importing both into one scope makes
     * the implicit ambiguous.
     */
    object Implicits {
      implicit def rethrow : FatalErrorPolicy = Rethrow
      implicit def lockdown : FatalErrorPolicy = Lockdown
    }
  }

  /**
   * Stored as integer codes so they compare directly with SQLException.getErrorCode; an exception
   * carrying any of these counts as corruption whatever its message.
   */
  private val CorruptionScreenErrorCodes =
    Set(SQLiteErrorCode.SQLITE_ERROR, SQLiteErrorCode.SQLITE_CORRUPT,
        SQLiteErrorCode.SQLITE_FULL,  SQLiteErrorCode.SQLITE_FORMAT,
        SQLiteErrorCode.SQLITE_NOTADB, SQLiteErrorCode.SQLITE_TOOBIG
      ).map(_.code)

  object DatabaseCorruptionSQLException {

    /*
      * Identifies a database corruption by the error code or by the message of the SQLException.
      */
    def unapply(sqlException: SQLException) : Boolean = {

      sqlException match {
        case e if CorruptionScreenErrorCodes.contains(e.getErrorCode) =>
          true
        // Matches on the message alone, with any error code; because the extractor trims and
        // lower-cases, "Cannot commit - no transaction is active " also matches.
        case CodeAndLowerCaseMessage(_, "cannot commit - no transaction is active") =>
          true
        case CodeAndLowerCaseMessage(code, "the prepared statement has been finalized") 
            if SQLiteErrorCode.SQLITE_OK.code == code =>
          true
        // Binds the code to a fresh name without testing it, so the finalized-statement message
        // counts as corruption with any code.
        case CodeAndLowerCaseMessage(statementClosedCode, "the prepared statement has been finalized") =>
          true
        case _ => false
      }
    }

    /**
     * Yields the error code and the trimmed, lower-cased message, so the cases above can compare
     * against fixed lower-case text.
     */
    private[this] object CodeAndLowerCaseMessage {
      def unapply(e:SQLException) : Option[(Int, String)] = {
        Some( (e.getErrorCode, e.getMessage.trim.toLowerCase) )
      }
    }
  }

  /**
   * True only when the exception's cause is an SQLException accepted by
   * DatabaseCorruptionSQLException; any other cause sends Lockdown down its generic path.
   */
  object FatalErrorDatabaseCorruptionException {
    def unapply(fee:FatalErrorException) : Boolean = {
      fee match {
        case FatalErrorException(_, DatabaseCorruptionSQLException()) => true
        case _ => false
      }
    }
  }
}

/**
 * Blocking execution of Slick database actions with handling of fatal errors.
 */
trait SlickDatabaseAccess extends SlickHelperMethodsComponent {

  // Wedded types:
  this : SlickComponent with Logging
         with ActorSystemComponent with FatalErrorRaiseComponent =>

  import driver.api._

  /**
   * Holds the exception created by the call currently inside trying, or None when idle; getAndSet
   * lets an entering call learn atomically whether another call was already in flight.
   */
  private[this] lazy val queryInitiatingFatalErrorExceptionOpt = new AtomicReference[Option[FatalErrorException]](None)

  /**
   * Overriding this with true turns off both the in-flight marking and the overlap check in
   * trying.
   */
  protected[this] def allowConcurrentQueries = false

  /**
   * Runs block and wraps any non-fatal failure, with its cause, for the policy; the in-flight
   * marker is cleared in finally on every exit.
   */
  private[this] def trying[T](block: => T)(implicit policy:FatalErrorPolicy) : T = {
    def raiseOrThrow(fee:FatalErrorException) = policy match {
      case FatalErrorPolicy.Lockdown =>
        try {
          fee match {
            case FatalErrorDatabaseCorruptionException() =>
              logger.error("Database corruption detected!", fee)

              // send out continuous alerts, that the Database is corrupted
              actorSystem.scheduler.schedule(initialDelay = 0.seconds, interval = 1.second){
                actorSystem.eventStream.publish(DatabaseCorruptionBroadcast)
              }(actorSystem.dispatcher)
              waitOrThrow(fee)
            case _ =>
              // Logs the trace without its cause first, then the cause's trace separately, so each
              // appears in full.
              logger.error(fee.copy(cause = null).stackTraceAsString)
              if (fee.cause != null) {
                logger.error("Caused by:\n" + fee.cause.stackTraceAsString)
              }
              logger.error("Root cause of lockdown during database access:", fee)
              raiseFatalError( fee )
          }
        } catch {
            // If logging, scheduling or waiting throws, the fatal error is still raised.
            case _: Throwable =>
              raiseFatalError( fee )
        }
      case FatalErrorPolicy.Rethrow =>
        throw fee
    }

    if (!allowConcurrentQueries) {
      val fee = new FatalErrorException("Concurrent database action execution detected.")
      // Example: thread A enters and stores its exception; thread B's getAndSet returns A's, so B
      // reports its own exception with A's, relabelled OTHER, as the cause.
      queryInitiatingFatalErrorExceptionOpt.getAndSet(Some(fee)).foreach{ previousFee =>
        raiseOrThrow(fee.copy(cause = previousFee.copy(s"OTHER : ${previousFee.detailMessage}")))
      }
    }
    try{
      block
    } catch {
      // NonFatal excludes VirtualMachineError, InterruptedException, LinkageError and control
      // throwables, so those propagate unwrapped.
      case NonFatal(t) =>
        raiseOrThrow(FatalErrorException("Problem while executing a database action", t))
    } finally {
      if (!allowConcurrentQueries) {
        queryInitiatingFatalErrorExceptionOpt.getAndSet(None)
      }
    }
  }

  private[this] def tryingAwaitDatabaseRun[T](action:DBIO[T])(
      implicit policy:FatalErrorPolicy) : T = trying {
    // Blocks with no timeout; a failed future is rethrown by Await and then caught in trying.
    Await.result(database.run(action), Duration.Inf)
  }

  protected[this] def database : Database

  final def executeBlockingQuery[T]( action : DBIO[T] )(
      implicit policy:FatalErrorPolicy = FatalErrorPolicy.Lockdown) : T = {
    tryingAwaitDatabaseRun(action)
  }

  final def executeBlockingModifyingQuery( action : DBIO[_] )(
      implicit policy:FatalErrorPolicy = FatalErrorPolicy.Lockdown) : Unit = {
    tryingAwaitDatabaseRun(action)
  }

  final def executeBlockingQueryInTransaction[T]( action : DBIO[T] )(
      implicit policy:FatalErrorPolicy = FatalErrorPolicy.Lockdown) : T = {
    // transactionally commits the whole action or rolls it all back if any step fails.
    tryingAwaitDatabaseRun(action.transactionally)
  }

  /**
    * Executes the blocking query within a transaction.
    */
  final def executeBlockingModifyingQueryInTransaction[T]( action : DBIO[T] )(
      implicit policy:FatalErrorPolicy = FatalErrorPolicy.Lockdown) : T = {
    tryingAwaitDatabaseRun(action.transactionally)
  }

  /**
   * E, L and R are inferred from eitherT at construction, while M is chosen at execute, usually as
   * a common supertype of L and R.
   */
  final protected[this] class PartiallyAppliedExecuteEitherDBIOmerge[
                                E >: Effect.All <: Effect, L, R] (
                                eitherT : EitherT[({type λ[T] = DBIOAction[T, NoStream, E]})#λ, L, R])
                                                                                                   {
    def execute[M >: L](implicit ev: R <:< M, executionContext:ExecutionContext): M = {
      val action =
        // Runs the EitherT's DBIO in a transaction that is rolled back when the outcome is Left,
        // then folds both sides into M, using ev to widen R; e.g. Left(NotFound) and Right(Saved)
        // both come back as a shared Result.
        eitherT.run.transactionallyAndRollBackIfLeft.map{
                                  case Right(r) => ev(r)
                                  case Left(l) => l
                                }
      // No policy is passed, so the Lockdown default applies unless one is implicitly in scope
      // here.
      executeBlockingQuery(action)
    }
  }

 /**
  * Only useable for modifying database action sequences (e.g. inserts, updates);
  * rolls back the complete action sequence if the result is an instance of type `L`.
  *
  * Converts the result of type `EitherT[DBIO, L, R]` into type `M >: L` by means of conversion to type `DBIO[M]`.
  */
  final protected[this] def executeEitherDBIOmerge[E >: Effect.All <: Effect, L, R](
      eitherT : EitherT[({type λ[T] = DBIOAction[T, NoStream, E]})#λ, L, R])             : 
                                      PartiallyAppliedExecuteEitherDBIOmerge[E, L, R]         =
                      new PartiallyAppliedExecuteEitherDBIOmerge(eitherT)

  final protected[this] def executeAction[T](openedDatabase:OpenedDatabase)( action : DBIO[T] )(
      implicit policy:FatalErrorPolicy = FatalErrorPolicy.Lockdown) : T = trying {
    // Runs the action on the given opened database after it has been wrapped by realAction.
    Await.result( openedDatabase.database.run(openedDatabase.realAction(action)), Duration.Inf)
  }

  private val DefaultSQLiteRetryCodes = Set(SQLiteErrorCode.SQLITE_BUSY, SQLiteErrorCode.SQLITE_READONLY).map(_.code)

  /**
   * Runs the action and retries up to `maxRetries` times if it fails with an
   * [[org.sqlite.SQLiteException]] whose major result code is one of the passed in `retryCodes`.
   */
  final protected[this] def executeActionWithRetries[T](openedDatabase:OpenedDatabase,
                                                        operationName:String,
                                                        maxRetries:Int = 3,
                                                        retryCodes:Set[Int] = DefaultSQLiteRetryCodes)(
                                                       action: DBIO[T])
                                                      (implicit policy:FatalErrorPolicy = FatalErrorPolicy.Lockdown,
                                                       executionContext:ExecutionContext): T = trying {
    def runAction = openedDatabase.database.run(openedDatabase.realAction(action))

    def majorCodeIsRetryCode(exc:SQLiteException) = {
      // SQLite extended result codes keep the primary code in the low eight bits; e.g. 261 & 0xff
      // = 5, SQLITE_BUSY, so extended busy variants are retried too.
      val majorCode = exc.getResultCode.code & 0xff
      retryCodes.contains(majorCode)
    }

    def rec(currentRetry:Int) : Future[T] = {
      // With the default maxRetries of 3, the action runs at most four times, for currentRetry 0
      // to 3; the last failure is not recovered and reaches Await.
      val mayRetry = currentRetry < maxRetries
      val insideTransactionFuture = runAction
      // Only matching SQLiteExceptions are recovered; any other failure leaves the future failed
      // and is turned into a fatal error by trying.
      insideTransactionFuture.recoverWith {
        case exc:SQLiteException if mayRetry && majorCodeIsRetryCode(exc) =>
          val retryNo = (currentRetry + 1)
          logger.info(s"Operation $operationName failed ($retryNo), going to retry. ("+exc+")", exc)
          rec(currentRetry = retryNo)
      }
    }
    Await.result( rec(currentRetry = 0), Duration.Inf)
  }

  final protected[this] def executeActionTransactionally[T](openedDatabase:OpenedDatabase)(
      action : DBIO[T])
                                                (implicit policy:FatalErrorPolicy = FatalErrorPolicy.Lockdown) : T = {
    executeAction(openedDatabase)(action.transactionally)(policy)
  }

  /** The uncurried forms take the policy from the caller's scope (only one overload may have a default). */
  final protected[this] def executeAction[T](openedDatabase:OpenedDatabase, action : DBIO[T])(implicit policy:FatalErrorPolicy, erasureDistinct: DummyImplicit) : T =
    executeAction(openedDatabase)(action)(policy)

  final protected[this] def executeActionTransactionally[T](openedDatabase:OpenedDatabase, action : DBIO[T])(implicit policy:FatalErrorPolicy, erasureDistinct: DummyImplicit) : T =
    executeActionTransactionally(openedDatabase)(action)(policy)

  /**
   * Carries the policy captured when executeEitherDBIOmergeAction was called, so execute uses that
   * policy rather than one found at the execute site.
   */
  final protected[this] class PartiallyAppliedExecuteEitherDBIOmergeAction[
                                E >: Effect.All <: Effect, L, R] (
                                      openedDatabase:OpenedDatabase,
                                      eitherT:EitherT[({type λ[T] = DBIOAction[T, NoStream, E]})#λ, L, R],
                                      policy:FatalErrorPolicy) {
    def execute[M >: L](implicit ev: R <:< M, executionContext:ExecutionContext): M = {
      val action =
        eitherT.run.transactionallyAndRollBackIfLeft.map{
                                    case Right(r) => ev(r)
                                    case Left(l) => l
                                }
      executeAction(openedDatabase)(action)(policy)
    }
  }

  final protected[this] def executeEitherDBIOmergeAction[E >: Effect.All <: Effect, L, R](
      openedDatabase:OpenedDatabase,
      eitherT : EitherT[({type λ[T] = DBIOAction[T, NoStream, E]})#λ, L, R])(
          implicit policy:FatalErrorPolicy = FatalErrorPolicy.Lockdown)    :
                                                          PartiallyAppliedExecuteEitherDBIOmergeAction[E, L, R] = {
    new PartiallyAppliedExecuteEitherDBIOmergeAction(openedDatabase, eitherT, policy)
  }

}
