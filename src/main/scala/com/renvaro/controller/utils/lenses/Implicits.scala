package com.renvaro.controller.utils.lenses

import monocle.{ Lens, Optional }

object Implicits {

  /*
         Sometimes there is a structure with `values` and `minValues` and `maxValues` and so on.
         With `zip` and `bimap` you can write `values zip minValues bimap (vs => s => ???)(update => (???, ???))`
         rather than `Lens[S](s => (get(s), getMin(s))(p => s => set(p._1)(setMin(p._2)(s)))`
         */

  final implicit class LensOps[S, A](private val lens: Lens[S, A]) extends AnyVal {

    def bimap[B](f: A ⇒ B)(g: B ⇒ A): Lens[S, B] =
      // g should invert f, so that a value set through this lens reads back unchanged.
      Lens[S, B](s ⇒ f(lens.get(s)))(b ⇒ s ⇒ lens.set(g(b))(s))

    def zip[B](bLens: Lens[S, B]): Lens[S, (A, B)] =
      // lens is set first, so bLens wins where both focus on the same part.
      Lens[S, (A, B)](s ⇒ (lens.get(s), bLens.get(s))) { case (a, b) ⇒ s ⇒ bLens.set(b)(lens.set(a)(s)) }
  }

  final implicit class OptionalOps[S, A](private val opt: Optional[S, A]) extends AnyVal {

    def zip[B](other: Optional[S, B]): Optional[S, (A, B)] =
      // Reads a pair only when both targets exist; set writes opt first, then other.
      Optional[S, (A, B)](s ⇒ opt.getOption(s).flatMap(a ⇒ other.getOption(s).map(b ⇒ (a, b)))) { case (a, b) ⇒ s ⇒ other.set(b)(opt.set(a)(s)) }

    /** Focuses on this optional's target, falling back to `other` where this one has none. */
    def orElse(other: Optional[S, A]): Optional[S, A] =
      // Writes go to opt when it has a target, otherwise to other.
      Optional[S, A](s ⇒ opt.getOption(s).orElse(other.getOption(s)))(c ⇒ s ⇒ opt.getOption(s).map(_ ⇒ opt.set(c)(s)).getOrElse(other.set(c)(s)))
  }
}
