package com.renvaro.controller.utils.subtypes

/**
 * A generic Int-backed Set implementation for small enums or similar types.
 *
 */
trait IntSet[@specialized(Int) A] {
  type Value <: Int

  /**
   * This (value) type's equivalent to Set's `contains` method.
   */
  def contains(v: Value, a: A): Boolean = { (v & apply(a)) != 0 }
  protected def toBit(a: A): Int
  protected def fromBit(i: Int): A
  val empty: Value = wrapBits(0)
  /**
   * Construct a new set containing the given elements.
   */
  def apply(): Value = {
    empty
  }
  def apply(a: A): Value = {
    // toBit must return 0 to 31, since the JVM uses only the low five bits of a shift count and 32
    // would alias bit 0. For example, toBit 3 gives mask 8.
    wrapBits(1 << toBit(a))
  }
  def apply(a0: A, as: A*): Value = {
    as.foldLeft(apply(a0))((v, a) => union(v, apply(a)))
  }
  def apply(collection: TraversableOnce[A]): Value = {
    collection.foldLeft(empty)((v, a) => union(v, apply(a)))
  }

  def isEmpty(v: Value): Boolean = {
    v == 0
  }

  def size(set: Value): Int = {
    var result = 0
    bitNumbers.foreach { bit =>
      // << binds tighter than &, so this tests set & (1 << bit).
      if ((set & 1 << bit) != 0) result += 1
    }
    result
  }

  def +(set: Value, a: A): Value = union(set, apply(a))
  def -(set: Value, a: A): Value = diff(set, apply(a))

  /**
   * Return the union of the parameter sets.
   */
  def union(lhs: Value, rhs: Value): Value = wrapBits(lhs | rhs)

  /**
   * Return all values in `lhs` also in `rhs`.
   */
  def intersect(lhs: Value, rhs: Value): Value = wrapBits(lhs & rhs)

  /**
   * Return all values in `lhs` that aren't in `rhs`.
   */
  def diff(lhs: Value, rhs: Value): Value = wrapBits(lhs & ~rhs)

  /**
   * Return any values not in the parameter set.
   * Note that this set is not constrained to a particular universe, so inversions operate on the entire Int bitmask.
   */
  protected def inverse(v: Value): Value = wrapBits(~v)

  /**
   * Convert this set to a [[scala.collection.immutable.Set]].
   */
  def toScalaSet(v: Value): Set[A] = {
    val builder = Set.newBuilder[A]
    builder.sizeHint(bitNumbers)
    bitNumbers.foreach { bit =>
      if ((v & 1 << bit) != 0) {
        // fromBit must accept any bit from 0 to 31, because wrapBits can produce a mask with any
        // bit set.
        builder += fromBit(bit)
      }
    }

    builder.result()
  }

  /**
   * This val is set after empty in construction order, so size, toScalaSet and iterator must not
   * run before it is initialised.
   */
  private val bitNumbers: Range = 0 until 32
  protected def wrapBits(v: Int): Value = v.asInstanceOf[Value]
  /**
   * Get an adapter to access this set as a [[scala.collection.immutable.Set]].
   */
  def toSet(v: Value): SetAdapter = new SetAdapter(v)

  class SetAdapter(val underlying: Value) extends Set[A] with scala.collection.SetLike[A, SetAdapter] {
    override def empty = new SetAdapter(IntSet.this.empty)

    def iterator = {
      // Yields the element for every bit that is set in the underlying mask
      for {
        bit <- bitNumbers.iterator
        if (underlying & 1 << bit) != 0
      } yield fromBit(bit)
    }

    def contains(elem: A): Boolean = {
      IntSet.this.contains(underlying, elem)
    }

    def +(elem: A): SetAdapter = {
      new SetAdapter(IntSet.this.union(underlying, IntSet.this.apply(elem)))
    }
    def -(elem: A): SetAdapter = {
      new SetAdapter(IntSet.this.diff(underlying, IntSet.this.apply(elem)))
    }
  }
}
