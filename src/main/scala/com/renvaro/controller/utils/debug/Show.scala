/*
 * Derives readable strings for case classes and sealed hierarchies through shapeless
 * LabelledGeneric. A record renders as named fields joined by commas, and a coproduct is handed to
 * the show of its actual case. Any type with no derived instance falls back to toString.
 */
package com.renvaro.controller.utils.debug

import shapeless._, labelled._

trait Show[A] {
  def apply(a: A): String
}

object Show extends ShowCompanionBase {

  def apply[A](f: A => String): Show[A] = new Show[A] {
    def apply(a: A) = f(a: A)
  }

  def const[A](s: String) = Show[A] { _ => s }

  final implicit class Ops[A](private val a: A) extends AnyVal {
    def show(implicit show: Show[A]): String = show(a)
  }

  implicit    val hNilShow : Show[HNil] = Show { _ => "" }
  /**
   * Renders the head field as name=value, adding ", " only when the tail text is non-empty, so
   * fields a=1 and b=2 give "a=1, b=2".
   */
  implicit    def hConsShow[K <: Symbol, H, T <: HList]
  (implicit
   witness: Witness.Aux[K],
   headShow: Show[H] ,
   tailShow: Show[T]): Show[FieldType[K,H] :: T] = Show { (hl: FieldType[K,H] :: T ) =>
    val headStr = headShow(hl.head)
    val tailStr = tailShow(hl.tail)

    s"${witness.value.name}=$headStr${ if( tailStr.isEmpty )"" else ", " }$tailStr"
  }

  /**
   * A coproduct value always matches some Inl while it is being walked, so this instance is never
   * reached in practice.
   */
  implicit    val cNilShow : Show[CNil] = Show { _ => sys.error("Should not be called") } //should never be called.

  implicit    def cConsShow[K <: Symbol, H, T <: Coproduct]
  (implicit
   witness: Witness.Aux[K],
   headShow: Show[H],
   tailShow: Show[T]) : Show[FieldType[K,H] :+: T] = Show
  {
    case Inl(h) => headShow(h)
    case Inr(t) => tailShow(t)
  }

  /**
   * For a case class Point(1, 2) this gives "Point(x=1, y=2)"; for a sealed trait the chosen
   * case's string is returned without a wrapper.
   */
  implicit    def generic[A, B]
  (implicit
   generic : LabelledGeneric.Aux[A,B],
   show : Lazy[Show[B]]) : Show[A] = Show { a =>
    val gen = generic.to(a)
    val content = show.value(gen)

    gen match {
      case _: Coproduct => content
      case _: HList =>
        val clazz = a.getClass

        def fallbackName : Option[String] = {
          val nonFQCN = clazz.getName.split("\\.").lastOption
          val withoutDollars = nonFQCN.flatMap( _.split("\\$").lastOption )
          withoutDollars
        }

        val simpleClassNameOpt = try {
          Some(clazz.getSimpleName) /*getSimpleName may throw for some nested classes*/
        } catch {
          case e: java.lang.InternalError if e.getMessage contains "Malformed class name" ⇒ None
        }

        val className = {
          val name = simpleClassNameOpt.orElse( fallbackName ).getOrElse("???")
          // Scala object classes end in "$", so "Foo$" becomes "Foo".
          if( name.endsWith("$") ) name.init
          else name
        }

        // A case class with no fields prints only its class name.
        if( content.isEmpty ) className
        else s"$className($content)"
    }

  }

}

/**
 * Being defined in a parent trait gives this fallback lower implicit priority, so derived
 * instances are preferred over it.
 */
trait ShowCompanionBase {
  implicit def fallback[A] : Show[A] =  Show[A] {_.toString  }
}
