/*
 * Stores sets of an Enumeration's values as bit sets of their ids, so union, intersection and
 * difference run as bitwise operations.
 */
package com.renvaro.controller.utils.performance

import scala.collection.{Set, SetLike}
import scala.collection.immutable.BitSet

trait Flags {
  this: Enumeration =>

  // Set of enumeration values, stored as a bit set of their ids
  class FlagSet(val ids: BitSet) extends Set[Value]
  with SetLike[Value, FlagSet] {
    override def empty = FlagSet.empty

    def contains(v: Value) = ids contains v.id

    def +(v: Value) = new FlagSet(ids + v.id)

    def -(v: Value) = new FlagSet(ids - v.id)

    /**
     * Turns each stored id back into its value through the enclosing Enumeration.
     */
    def iterator = ids.iterator map Flags.this.apply

    override def size = ids.size

    def subsetOf(that: FlagSet) = this.ids subsetOf that.ids

    def |(that: FlagSet) = new FlagSet(this.ids | that.ids)

    def &(that: FlagSet) = new FlagSet(this.ids & that.ids)

    def &~(that: FlagSet) = new FlagSet(this.ids &~ that.ids)

    def ^(that: FlagSet) = new FlagSet(this.ids ^ that.ids)
  }

  object FlagSet {
    val empty = new FlagSet(BitSet.empty)

    /**
     * Repeated values set the same bit, so FlagSet(a, a) has size 1.
     */
    def apply(value: Value*): FlagSet = empty ++ value
  }

}
