package com.renvaro.controller.utils.lenses

import monocle.Lens

import scalaz.Functor

/**
  * Contains utility methods for building lenses
  */
object UtilityLenses {

  /**
    * Creates a lens using the provided default in the case the lens results in a None
    *
    * @param default default value
    * @param lens    lens for optional A attribute of S
    * @tparam S State/object type
    * @tparam A Attribute Type
    * @return lens for the attribute
    */
  def lensWithDefault[S, A](default: A)(lens: Lens[S, Option[A]]): Lens[S, A] =
    // Setting wraps the value with Option(a), so setting null stores None and get then returns the
    // default again.
    Lens[S, A](s => lens.get(s).getOrElse(default))(a => s => lens.set(Option(a))(s))

  /**
    * Creates a lens that will return the provided static value
    *
    * Note: The resulting lens will ignore all set operations
    *
    * @param value static value that will be returned by the resulting lens getter
    * @tparam S State/object type
    * @tparam A Attribute Type
    * @return lens for the static value
    */
  def constLens[S, A](value: A): Lens[S, A] =
    // Set returns the state unchanged, so get keeps returning value after any set or modify.
    Lens[S, A](_ => value)(_ => s => s)

  /**
    * Creates a lens for a tupled attribute out of two lenses for the parts of the tuple
    *
    * @param leftLens  lens for the left part of the tuple
    * @param rightLens lens for the right part of the tuple
    * @tparam S State/object type
    * @tparam B Left tuple type
    * @tparam C Right tuple type
    * @return lens for the tupled attribute
    */
  def tupled[S, B, C](leftLens: Lens[S, B], rightLens: Lens[S, C]): Lens[S, (B, C)] =
    Lens[S, (B, C)] {
      // Each half is read independently; two lenses over the same field yield that field twice.
      s => (leftLens.get(s), rightLens.get(s))
    } {
      in =>
        s =>
          // The left part is written first and the right part second, so if both lenses touch the
          // same field, the right value wins.
          rightLens.set(in._2)(leftLens.set(in._1)(s))
    }

  /**
    * Lens that accesses a contained sequence by index
    *
    * CAUTION: The behavior of this Lens can produce unexpected results if the sequence contains fewer elements
    * than the accessed index
    *
    * @param idx  index
    * @param lens Lens to access the stored sequence itself
    * @tparam S State/Object Type
    * @tparam A Type of stored value
    * @return sequence access lens
    */
  def seqAtLens[S, A](idx: Int)(lens: Lens[S, Seq[A]]): Lens[S, A] =
    // Both get and set index the sequence directly, so an idx outside 0 until size throws
    // IndexOutOfBoundsException instead of returning or adding anything.
    Lens[S, A](
      s =>
        lens.get(s)(idx)
    )(a => s => lens.set(lens.get(s).updated(idx, a))(s))

  /**
    * Read-Only lens
    *
    * Lens implementation with no-op set and modify[F[_]} functions
    *
    * @tparam S State/object type
    * @tparam A Attribute Type
    */
  abstract class ReadOnlyLens[S, A] extends Lens[S, A] {
    // Alias used so the overrides below call this lens's own get and set.
    self =>
    /** Returns the input, unmodified */
    final def set(b: A): S => S = identity

    /** Returns the functor re-wrapped input without modifying the functor value */
    final def modifyF[F[_] : Functor](f: A => F[A])(s: S): F[S] =
      // The effect of f still runs and its functor shape is kept, but every mapped result is the
      // original s, because set is identity.
      scalaz.Functor[F].map(f(self.get(s)))(a => self.set(a)(s))

    /** Returns the input, unmodified */
    final def modify(f: A => A): S => S = s => self.set(f(self.get(s)))(s)
  }

  /**
   * Only a getter is needed; set, modify and modifyF are fixed final no-ops.
   */
  object ReadOnlyLens extends Serializable {
    def apply[S, A](getter: S => A): ReadOnlyLens[S, A] = new ReadOnlyLens[S, A] {
      override def get(s: S): A = getter(s)
    }
  }

  /**
    * Fully-concrete version of Lens.apply
    *
    * Since all type-parameters must be provided, type inference will always yield Any for all unspecified parameters,
    * so all type string representations are concretely visible. Thus, this is useful for generating smaller lens
    * implementations without manually specifying type parameters for every defined lens.
    *
    * Example:
    * {{{
    *   case class SubState(intAttr:Int)
    *   case class State(sub:SubState)
    *
    *    // Type parameters must be fully specified
    *   val subLens = Lens[State,SubState](_.sub){sub => _ => State(sub)}
    *
    *    // Everything is properly typed
    *   val subIntLens:Lens[State,Int] = subLens andThen UtilityLenses.Simple[SubState](_.intAttr)((sub, value) => sub.copy(intAttr = value))
    *
    *    // Probably won't compile, and definitely won't unless something else in the scope happens to match
    *   brokenLens.get(State(SubState(0)))
    *   def brokenLens[S,A,B] = subLens andThen Lens(_.intAttr)(value => sub => sub.copy(intAttr = value))
    *
    * }}}
    *
    */
  final class PartiallyAppliedSimpleLensTypeParams[S](private val dummy: Boolean = true) extends AnyVal {
    /**
     * The set function takes (state, value) in that order, which is the reverse of Lens's curried
     * value => state => state form.
     */
    def apply[A](get: S => A)(set: (S, A) => S): Lens[S, A] = Lens[S, A](get)(a => s => set(s, a))
  }

  /**
   * Fixing S here lets A be inferred from the getter, e.g. Simple[SubState](_.intAttr) gives
   * Lens[SubState, Int].
   */
  final def Simple[S] = new PartiallyAppliedSimpleLensTypeParams[S]

}
