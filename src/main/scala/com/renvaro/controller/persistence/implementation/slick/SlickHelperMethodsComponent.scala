package com.renvaro.controller.persistence.implementation.slick

import com.renvaro.controller.persistence.implementation.slick.fp.EitherT
import com.renvaro.controller.utils.Either
import com.renvaro.controller.utils.types.Not
import slick.jdbc.{GetResult, TransactionIsolation}
import scala.concurrent.ExecutionContext
import scala.util.{Failure, Success}

trait SlickHelperMethodsComponent { this: SlickComponent =>
  import driver.api._

  implicit class DBIOActionOps[R, S <: NoStream, E <: slick.dbio.Effect](action: DBIOAction[R, S, E]) {
    /**
     * asTry catches every failure, and failures that f does not handle are failed again unchanged.
     */
    def recoverWith[R0 >: R, E0 <: E](f: PartialFunction[Throwable, DBIOAction[R0, NoStream, E0]])(implicit executionContext: ExecutionContext): DBIOAction[R0, NoStream, E0] = action.asTry.flatMap {
      case Success(r)                     => DBIO.successful(r)
      case Failure(t) if f.isDefinedAt(t) => f(t)
      case Failure(t)                     => DBIO.failed(t)
    }
  }

  private[this] lazy val globBinaryOperator = SimpleBinaryOperator[Boolean]("glob")
  /**
   * slick's string matching operator uses % and _ as "any number of any character" and "any character".
   * SQLite's GLOB function uses * and ? for the same operations. This is ALSO case sensitive unlike the like operator.
   */
  protected[this] implicit class GlobOps[A](columnOf: Rep[A]) {
    def glob(searchString: String) = globBinaryOperator(columnOf, valueToConstColumn(searchString))
  }

  // Odd that this doesn't exist but only isNull / isNotNull
  private[this] lazy val isFalseUnaryOperator = SimpleExpression.unary[Boolean, Boolean] { (b, qb) =>
    qb.expr(b)
    // This renders as "<expr> = 0". A NULL column compares as unknown, so NULL rows match neither
    // isFalse nor isTrue.
    qb.sqlBuilder += " = 0"
  }

  private[this] lazy val isTrueUnaryOperator = SimpleExpression.unary[Boolean, Boolean] { (b, qb) =>
    qb.expr(b)
    qb.sqlBuilder += " = 1"
  }

  val autoCommitDBIOAction: DBIOAction[Boolean, NoStream, Effect.All] = SimpleDBIO(_.connection.getAutoCommit)

  val transactionIsolationDBIOAction: DBIOAction[Option[TransactionIsolation], NoStream, Effect.All] = SimpleDBIO(actionContext => actionContext.connection.getTransactionIsolation match {
    // TRANSACTION_NONE has no TransactionIsolation counterpart, so it maps to None.
    case java.sql.Connection.TRANSACTION_NONE             => None
    case java.sql.Connection.TRANSACTION_READ_UNCOMMITTED => Some(TransactionIsolation.ReadUncommitted)
    case java.sql.Connection.TRANSACTION_READ_COMMITTED   => Some(TransactionIsolation.ReadCommitted)
    case java.sql.Connection.TRANSACTION_REPEATABLE_READ  => Some(TransactionIsolation.RepeatableRead)
    case java.sql.Connection.TRANSACTION_SERIALIZABLE     => Some(TransactionIsolation.Serializable)
  })

  def pageSizeAction(implicit executor: ExecutionContext): DBIOAction[Int, NoStream, Effect.All] =
    sql"PRAGMA page_size;".as[Int].map(_.headOption.getOrElse(throw new IllegalStateException("Sqlite must support pragma page_size!")))

  protected[this] implicit class BoolOps(columnOf: Rep[Boolean]) {
    def isFalse = isFalseUnaryOperator(columnOf)
    def isTrue = isTrueUnaryOperator(columnOf)
  }

  /**
   * Provides the operation transactionallyAndRollBackIfLeft on a DBIOAction which results in an Either. If the result of the action is Left, the action will be rolled back.
   */
  final protected[this] implicit class DBIOeitherOps[L, R, E <: Effect](dbioAction: DBIOAction[Either[L, R], NoStream, E])(implicit notInTransactionContextEvidence: Not[E <:< Effect.Transactional]) {
    /**
     * An Either returning DBIOAction which runs in a transaction and is rolled back if the result of the given action was a Left. It is committed if the result was a Right
     */
    def transactionallyAndRollBackIfLeft(implicit executionContext: ExecutionContext): DBIOAction[Either[L, R], NoStream, E with Effect.Transactional] = {
      // A local exception class carries the Left out of the action, so the throw makes
      // transactionally roll back. Because the class is defined inside each call, only this call's
      // abort is turned back into a Left below.
      case class AbortTx(a: L) extends Exception

      (dbioAction.map {
        case Right(r) => r
        case Left(l)  => throw AbortTx(l)
      }).transactionally.asTry.map {
          case Success(r)          => Right(r)
          case Failure(AbortTx(l)) => Left(l)
          // Any other failure, including a database error, is rethrown after the rollback instead
          // of being turned into a Left.
          case Failure(e)          => throw e // Other errors are passed on
        }
    }
  }

  /**
   * DBIO.sequence runs every action in order. A Left from one action does not stop the later ones
   * from running against the database.
   */
  protected[this] def sequenceDBIORWEitherT[A, B, E <: Effect](eitherTs: Seq[EitherT[({ type to[X] = DBIOAction[X, NoStream, E] })#to, A, B]])(implicit executionContext: ExecutionContext): EitherT[({ type to[X] = DBIOAction[X, NoStream, E] })#to, Seq[A], Seq[B]] = new EitherT[({ type to[X] = DBIOAction[X, NoStream, E] })#to, Seq[A], Seq[B]](
    DBIO.sequence(eitherTs.map(_.run)) map { eitherSeq => Either.sequence[Nothing, Seq, Seq, A, B](eitherSeq) }
  )

  // need a GetResult for Unit because apparently slick does not have one
  implicit protected[this] val getResultUnit = GetResult[Unit](_ => Unit) // this is a terminal, always succeeds, never advances the cursor

  private[this] object Pragma {
    object ForeignKeys {
      val read = sql"PRAGMA foreign_keys;"
      val off = sql"PRAGMA foreign_keys = OFF;"
      val on = sql"PRAGMA foreign_keys = ON;"
    }
  }

  /**
   * Runs the given action with foreign key support disabled on the SQLite database for the duration of the action.
   * Foreign key support is set back to on afterwards. If the foreign key support was already deactivated, it is left
   * that way.
   * The action is run on a pinned session so that switching foreign key support off and on happens on the same
   * connection as the action itself. This does not stop other connections from accessing the db while foreign key
   * support is disabled.
   * @param action The action to run with foreign key support disabled
   */
  def withForeignKeysDisabled[R, S <: NoStream, E <: Effect](action: DBIOAction[R, S, E]): DBIOAction[R, S, E] = Pragma.ForeignKeys.read.as[Int].flatMap {
    // Only an exact single row of 0 counts as "already off". Any other result, even an empty one,
    // goes through the off/on path.
    case Seq(0) => action
    case _ =>
      Pragma.ForeignKeys.off.as[Unit].andThen {
        action
      }.andFinally(Pragma.ForeignKeys.on.as[Unit]).withPinnedSession
  }(ExecutionContext.Implicits.global)
}
