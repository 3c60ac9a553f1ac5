/*
 * Gives an optional value without allocation. A value class wraps a reference that may be null,
 * and null means empty. Companion constructors and an implicit conversion to Option link it with
 * standard code, and the instance methods mirror Option's combinators by checking the wrapped
 * reference for null.
 */
package com.renvaro.controller.utils
package performance

object Maybe {
  def Nothing[A <: AnyRef]: Maybe[A] = new Maybe[A](null.asInstanceOf[A])

  @inline
  def apply[A <: AnyRef](a: A): Maybe[A] = new Maybe(a)

  /**
   * Returning a Maybe makes this a name-based extractor, so a pattern fails when the matched value
   * is null.
   */
  def unapply[A <: AnyRef](a: A): Maybe[A] = apply(a)

  @inline
  implicit def asOption[A <: AnyRef](nullBasedOption: Maybe[A]): Option[A] =
    nullBasedOption.toOption

  @inline
  def fromOption[A <: AnyRef](option: Option[A]): Maybe[A]= {
    if(option.isEmpty)
      Nothing[A]
    else
      // A Some(null) still yields an empty Maybe, because get is null.
      new Maybe(option.get)
  }

}

@inline
final class Maybe[+A <: AnyRef](private val underlying: A) extends AnyVal {
  @inline def get: A = 
    this.underlying
    
  @inline def isEmpty: Boolean = 
    get == null
    
  @inline def nonEmpty: Boolean =
    get != null
    
  @inline def getOrElse[B >: A](default: => B): B =
    if (isEmpty) default else get
  
  @inline def toOption: Option[A] =
    if (isEmpty) None else Some(get)
  
  @inline
  def foreach[U](f: A => U): Unit =
    if (this.nonEmpty) f(this.get)
    
  @inline
  def forall(f: A => Boolean): Boolean =
    this.isEmpty || f(this.underlying)
    
  @inline
  def contains[A1 >: A](elem: A1): Boolean = 
    ! this.isEmpty && this.underlying == elem
    
  @inline
  def exists(p: A => Boolean): Boolean =
    ! this.isEmpty && p(this.underlying)
   
  @inline
  def fold[B](ifEmpty: => B)(f: A => B): B = 
    if (this.isEmpty)
      ifEmpty
    else
      f(this.underlying)
      
  @inline
  def map[B <: AnyRef](f: A => B): Maybe[B] =
    if(this.isEmpty)
      Maybe.Nothing
    else
      // If f returns null, the result is empty, whereas Option.map would give Some(null).
      Maybe(f(this.underlying))
      
  @inline
  def flatMap[B <: AnyRef](f: A => Maybe[B]): Maybe[B] = 
    if(this.isEmpty)
      Maybe.Nothing
    else
      f(this.underlying)
  
  override 
  def toString(): String = fold("Nothing")(a => s"Maybe($a)")
}
