/*
 * Derives binary serializers for type constructors F[_] from their shapeless Generic1 shape.
 * Products write each part in order, and coproducts write a one-byte tag followed by the chosen
 * branch. Constant and Id leaves hand off to an ordinary Serializer. Derivation recurses through
 * IsHCons1 and IsCCons1 down to those leaves, and asSerializer fixes A to give a plain
 * Serializer[F[A]]. Reads must consume the buffer in the same order that writes filled it.
 */
package com.renvaro.controller.utils.serialization

import java.nio.ByteBuffer

import shapeless._

trait SerializerF[F[_]] {

  def serializeTo[A:Serializer](value: F[A], byteBuffer: ByteBuffer)
  def deserializeFrom[A:Serializer](byteBuffer: ByteBuffer): F[A]

  /**
   * Both methods forward to the enclosing instance, so a derived instance can be used wherever a
   * Serializer[F[A]] is needed.
   */
  def asSerializer[A :  Serializer]: Serializer[F[A]] = new Serializer[F[A]] {
    override def serializeTo(value: F[A], byteBuffer: ByteBuffer): Unit =
      SerializerF.this.serializeTo(value, byteBuffer)

    override def deserializeFrom(byteBuffer: ByteBuffer): F[A] =
      SerializerF.this.deserializeFrom(byteBuffer)
  }
}

object SerializerF {

  implicit def generic[F[_]](implicit generic1: Generic1[F, SerializerF]): SerializerF[F] = new SerializerF[F] {
    override def serializeTo[A : Serializer](value: F[A], byteBuffer: ByteBuffer): Unit =
      // The value is converted to its generic representation, and that representation's instance
      // does the writing; reading runs the same path in reverse.
      generic1.fr.serializeTo[A](generic1.to(value), byteBuffer)

    override def deserializeFrom[A : Serializer](byteBuffer: ByteBuffer): F[A] =
      generic1.from[A](generic1.fr.deserializeFrom[A](byteBuffer))
  }

  implicit def cCons[F[_]](implicit icc: IsCCons1[F, SerializerF, SerializerF]): SerializerF[F] =
   new SerializerF[F]{

     // For example, a value in the head case is written as byte 1 followed by the head's own
     // encoding.
     private val LeftIdentifier : Byte = 1
     private val RightIdentifier : Byte = 2

     // A leading byte tells whether the head (Left) or the tail (Right) of the coproduct follows
     private def underlyingSerializer[A: Serializer]: Serializer[Either[icc.H[A], icc.T[A]]] =
       // This function maps a tag read from the buffer to a branch serializer, and any other byte
       // fails with a MatchError; the casts widen the Left and Right serializers to the Either
       // type.
       Serializer.byte.asDiscriminatorFor[Either[icc.H[A], icc.T[A]]] { index =>
         locally(index match {
           case LeftIdentifier =>
             new Serializer[Left[icc.H[A], icc.T[A]]] {
               override def serializeTo(left: Left[icc.H[A], icc.T[A]], byteBuffer: ByteBuffer): Unit =
                 left match {
                   case Left(value) => icc.fh.serializeTo[A](value, byteBuffer)
                 }

               override def deserializeFrom(byteBuffer: ByteBuffer): Left[icc.H[A], icc.T[A]] =
                 Left(icc.fh.deserializeFrom[A](byteBuffer))
             }.asInstanceOf[Serializer[Either[icc.H[A], icc.T[A]]]]

           case RightIdentifier =>
             new Serializer[Right[icc.H[A], icc.T[A]]] {
               override def serializeTo(right: Right[icc.H[A], icc.T[A]], byteBuffer: ByteBuffer): Unit =
                 right match {
                   case Right(value) => icc.ft.serializeTo[A](value, byteBuffer)
                 }

               override def deserializeFrom(byteBuffer: ByteBuffer): Right[icc.H[A], icc.T[A]] =
                 Right(icc.ft.deserializeFrom[A](byteBuffer))
             }.asInstanceOf[Serializer[Either[icc.H[A], icc.T[A]]]]
         })
       } {
         // Chooses the tag written before a value.
         case Left(_)  => LeftIdentifier
         case Right(_) => RightIdentifier
       }

     override def serializeTo[A:Serializer](value: F[A], byteBuffer: ByteBuffer): Unit =
       // underlyingSerializer is a def, so it is rebuilt on every call because it depends on the
       // Serializer for A.
       underlyingSerializer[A].serializeTo(icc.unpack(value), byteBuffer)

     override def deserializeFrom[A:Serializer](byteBuffer: ByteBuffer): F[A] =
       icc.pack(underlyingSerializer[A].deserializeFrom(byteBuffer))

  }

  implicit def hCons[F[_]](implicit
                                           ihc: IsHCons1[F, SerializerF, SerializerF]): SerializerF[F] =
    new SerializerF[F]{
      override def serializeTo[A:Serializer](value: F[A], byteBuffer: ByteBuffer): Unit = {
        val (ha, ta) = ihc.unpack(value)

        // Head is written before tail, and deserializeFrom below must read in this same order.
        ihc.fh.serializeTo[A](ha, byteBuffer)
        ihc.ft.serializeTo[A](ta, byteBuffer)
      }

      override def deserializeFrom[A:Serializer](byteBuffer: ByteBuffer): F[A] = {
        val ha  = ihc.fh.deserializeFrom[A](byteBuffer)
        val ta = ihc.ft.deserializeFrom[A](byteBuffer)

        ihc.pack((ha, ta))
      }
    }

  /**
   * This is the leaf for parts that don't mention A: it ignores A and uses the Serializer for B
   * directly.
   */
  implicit def constant[B : Serializer]: SerializerF[({type Const_[A] = B})#Const_] =
    new SerializerF[({type Const_[A] = B})#Const_] {
      override def serializeTo[A: Serializer](value: B, byteBuffer: ByteBuffer): Unit =
        Serializer[B].serializeTo(value, byteBuffer)

      override def deserializeFrom[A: Serializer](byteBuffer: ByteBuffer): B =
        Serializer[B].deserializeFrom(byteBuffer)
    }

  /**
   * This is the leaf for parts of type A itself.
   */
  implicit val id : SerializerF[Id] = new SerializerF[Id]{

    override def serializeTo[A: Serializer](value: Id[A], byteBuffer: ByteBuffer): Unit =
      Serializer[A].serializeTo(value, byteBuffer)

    override def deserializeFrom[A: Serializer](byteBuffer: ByteBuffer): Id[A] =
      Serializer[A].deserializeFrom(byteBuffer)

  }

  /**
   * Lazy defers implicit resolution, so a recursive type's derivation can refer back to itself
   * without diverging.
   */
  def apply[F[_]](implicit f: Lazy[SerializerF[F]]): SerializerF[F] = f.value
}
