/*
 * Produces SQLite-style query plans for Slick actions by sending "EXPLAIN QUERY PLAN" followed by
 * each SQL statement of the action, and turns the result rows into ExplainRow values. Each
 * statement is explained on its own, and a failure is kept in its Try, so one bad statement does
 * not stop the others. The companion object holds the result types and their text layout. The
 * trait needs SlickDatabaseAccess with SlickComponent for executeAction and the driver API. Its
 * overloads turn queries and compiled forms into an action through result and pass it to the first
 * explain.
 */
package com.renvaro.controller.persistence.implementation.slick

import com.renvaro.controller.persistence.SlickDatabaseAccess
import slick.lifted._
import slick.sql.FixedSqlAction

import scala.util.{Failure, Success, Try}

object ExplainQuerySupport {

  /**
   * These 200-character rules frame each statement in toString: double lines above and below,
   * single lines between the statement and its plan.
   */
  private[this] val doubleDashes = "=" * 200 // scalastyle:ignore
  private[this] val dashes = "-" * 200 // scalastyle:ignore

  type SelectId = Int
  type NestingOrder = Int
  type PositionInFromClause = Int
  type Detail = String
  case class ExplainRow(selectId: SelectId, nestingOrder: NestingOrder, positionInFromClause: PositionInFromClause, detail: Detail)

  type QueryPlan = Seq[ExplainRow]
  case class ExplainedStatement(stmt: String, queryPlanTry: Try[QueryPlan]) {
    override def toString: String = {
      val LS = System.lineSeparator()
      val stmtStr  = s"STATEMENT          : $stmt"
      val heading = "EXPLAIN QUERY PLAN : "
      val queryPlanStr = queryPlanTry match {
        // When explaining fails, the exception message takes the place of the plan rows.
        case Failure(t) => heading + t.getMessage
        // The heading "EXPLAIN QUERY PLAN : " is 21 characters long, so every row after the first
        // is indented by 21 spaces and lines up under the first. An empty plan prints only the
        // heading.
        case Success(explanation) => explanation.map(row => s"${row.selectId} | ${row.nestingOrder} | ${row.positionInFromClause} | ${row.detail}").mkString(heading, LS + " " * heading.length, "")
      }
           doubleDashes + LS +
           stmtStr      + LS +
           dashes       + LS +
           queryPlanStr + LS +
           doubleDashes + LS
    }
  }
  case class ExplainedQuery(explainedStatements: Seq[ExplainedStatement]) {
    override def toString: String = explainedStatements.mkString("\n")
  }
}

trait ExplainQuerySupport { this: SlickDatabaseAccess with SlickComponent =>
  import driver.api._ // scalastyle:ignore import.grouping
  import ExplainQuerySupport._ // scalastyle:ignore import.grouping

  def explain[R , S <: NoStream, E <: Effect](openedDatabase: OpenedDatabase, action: FixedSqlAction[R, S, E]): ExplainedQuery = {
    def runTry[T](action: DBIO[T], openedDatabase: OpenedDatabase): Try[T] = {
      Try { // no fatal error swallowing
        // Rethrow lets fatal errors escape, because Try only catches non-fatal ones.
        executeAction(openedDatabase)(action)(SlickDatabaseAccess.FatalErrorPolicy.Rethrow)
      }
    }

    ExplainedQuery(
      action.statements.map {stmt =>
        val queryPlanTry =
          runTry(
            sql"EXPLAIN QUERY PLAN #$stmt".as[(SelectId, NestingOrder, PositionInFromClause, Detail)],
            openedDatabase).map { _.map {
              case (selectId, nestingOrder, positionInFromClause, detail) => ExplainRow(selectId, nestingOrder, positionInFromClause, detail)
            }
          }
        ExplainedStatement(stmt, queryPlanTry)
      }(collection.breakOut))
  }

  def explain[T   ](openedDatabase: OpenedDatabase, q:  Rep[T                   ])(implicit shape: Shape[_ <: FlatShapeLevel, Rep[T], T, _]): ExplainedQuery = explain(openedDatabase, q.result            )
  def explain[R,RU](openedDatabase: OpenedDatabase, ce: CompiledExecutable[R,RU]): ExplainedQuery = explain(openedDatabase, ce.result           )
  def explain[E, U,  C[_] <: TraversableOnce[_]                                                                                      ](openedDatabase: OpenedDatabase, q:  Query[E, U,           C]                )                                                                : ExplainedQuery = explain(openedDatabase, q.result                 )
  /**
   * Applies the arguments before extracting the query, so the plan is for the parameterized
   * statement.
   */
  def explain[F, PT, PU, E, U, C[_] <: TraversableOnce[_], RU                                                                        ](openedDatabase: OpenedDatabase, cf: CompiledFunction[F, PT, PU, Query[E, U, C], RU]       )(args: PU)                               : ExplainedQuery = explain(openedDatabase, cf.apply(args).extract.result    )
  def explain[      PU, T,                                            RU                                                              ](openedDatabase: OpenedDatabase, acf:      AppliedCompiledFunction[      PU, Rep[T]      , RU]                                   )(implicit shape: Shape[_ <: FlatShapeLevel, Rep[T], T, _]) : ExplainedQuery = explain(openedDatabase, acf.extract.result     )
  def explain[      PU, E, U, C[_] <: TraversableOnce[_], RU                                                                        ](openedDatabase: OpenedDatabase, acf:      AppliedCompiledFunction[      PU, Query[E, U, C], RU]                                 )(implicit methodDistinctor:  com.renvaro.controller.utils.compiler.distinctor.MethodDistinctor.type): ExplainedQuery = explain(openedDatabase, acf.extract.result     )
}
