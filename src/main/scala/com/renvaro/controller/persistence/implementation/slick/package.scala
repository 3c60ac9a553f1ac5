/*
 * Implicit helpers for Slick code in this package: a Monad over non-streaming DBIO actions,
 * SetParameter derivation through an Isomorphism, and joining of plain-SQL builders.
 */
package com.renvaro.controller.persistence.implementation

import com.renvaro.controller.persistence.implementation.slick.fp.Monad
import scala.concurrent.ExecutionContext
import scala.language.{higherKinds, implicitConversions}
import _root_.slick.dbio.{NoStream, Effect, DBIOAction, DBIO}
import _root_.slick.jdbc._
import _root_.slick.lifted.Isomorphism

package object slick {
  /**
   * point wraps the value in an already-successful action, and bind sequences actions with flatMap
   * on the implicit ExecutionContext, keeping the effect type E the same throughout.
   */
  implicit def createDBIOMonad[E <: Effect](implicit executionContext: ExecutionContext): Monad[({type F[A] = DBIOAction[A, NoStream, E]})#F] = {
    new Monad[({type F[A] = DBIOAction[A, NoStream, E]})#F] {
      def point[A](a: => A): DBIOAction[A, NoStream, E] = {
        DBIO.successful(a)
      }
      def bind[A, B](dbio: DBIOAction[A, NoStream, E])(f: (A) => DBIOAction[B, NoStream, E]): DBIOAction[B, NoStream, E] = {
        dbio.flatMap(f)
      }
    }
  }

  @inline implicit def setParameterByIsomorphism[A, B](implicit iso: Isomorphism[A, B], sp: SetParameter[B]): SetParameter[A] = {
    // Maps A to B with the isomorphism, then binds the result with B's setter.
    SetParameter[A] { (a, pp) => sp(iso.map(a), pp) }
  }

  implicit class SQLActionBuilderOps(val builder: SQLActionBuilder) extends AnyVal {
    def concat(other: SQLActionBuilder): SQLActionBuilder = {
      new SQLActionBuilder(builder.queryParts ++ other.queryParts, new SetParameter[Unit] {
        def apply(p: Unit, pp: PositionedParameters): Unit = {
          // The left builder's parameters are set first, so their positions line up with its query
          // parts, which come before the other builder's.
          builder.unitPConv.apply(p, pp)
          other.unitPConv.apply(p, pp)
        }
      })
    }

    def ++ (other: SQLActionBuilder): SQLActionBuilder = concat(other)
  }
}
