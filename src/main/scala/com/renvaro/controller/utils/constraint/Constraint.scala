/*
 * Constraints are predicates over values: contains decides membership, and check throws
 * ConstraintException when it is false. Being contravariant, a Constraint[Any] such as Anything or
 * Void fits wherever a narrower constraint is expected.
 */
package com.renvaro.controller.utils.constraint

class ConstraintException(message: String) extends Exception(message)

trait Constraint[-T] {

  def name: String

  def contains(value: T): Boolean

  def check(value: T): Unit = {
    if(!contains(value)) {
      throw new ConstraintException("Constraint " + this.toString + " violated by value '" + value + "'.")
    }
  }

  override def toString: String
}

case object Anything extends Constraint[Any] {

  def name: String = "Anything"

  def contains(value: Any): Boolean = true

  override def toString: String = name
}

case object Void extends Constraint[Any] {

  def name: String = "Constant"

  def contains(value: Any): Boolean = false

  override def toString: String = name
}

case class OneOf[T](enumeration: T*) extends Constraint[T] {

  val name: String = "Enumeration"

  /**
   * Membership uses ==, so OneOf(1, 2) accepts 2 and rejects 3, and with no arguments it rejects
   * everything.
   */
  def contains(value: T): Boolean = enumeration.exists(_ == value)

  override def toString: String = name + "(" + enumeration.mkString(",") + ")"
}
