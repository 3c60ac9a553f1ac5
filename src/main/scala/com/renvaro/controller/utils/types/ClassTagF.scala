package com.renvaro.controller.utils.types

import scala.reflect.ClassTag

/**
 * ClassTag for a container type F[A] that also checks the type of the contained value.
 */
class ClassTagF[F[_], A]
    (extract: F[A] => A)
    (implicit containerTypeClassTag: ClassTag[F[A]], containedTypeClassTag: ClassTag[A])
    extends ClassTag[F[A]] {

    override def runtimeClass: Class[_] = containerTypeClassTag.runtimeClass

    // Matches when the value is an F[A] and the value extracted from it is an A.
    override def unapply(any: Any): Option[F[A]] = {
        // extract runs only on a value that already matched F[A], so it never sees a foreign type.
        for {
            fa <- containerTypeClassTag.unapply(any)
            _  <- containedTypeClassTag.unapply(extract(fa))
        } yield {
            // Returns the original value cast back, because the inner match only yields the
            // extracted A.
            any.asInstanceOf[F[A]]
        }
    }

    def toStringSimple = f"$containerTypeClassTag[$containedTypeClassTag]"

    def toStringFull = {
        // Keeps the text after the last dot, e.g. "java.lang.String" gives "String".
        def last(s: String) = s.split("""\.""").last
        f"${last(containerTypeClassTag.toString())}[${last(containedTypeClassTag.toString())}]"
    }

    override def toString(): String = toStringSimple
}

object ClassTagF {
    def apply[F[_], A]
        (extract: F[A] => A)
        (implicit containerTypeClassTag: ClassTag[F[A]], containedTypeClassTag: ClassTag[A]): ClassTagF[F, A] =
            new ClassTagF[F, A](extract)(containerTypeClassTag, containedTypeClassTag)
}
