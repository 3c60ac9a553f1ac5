package com.renvaro.controller.servicebinding.spray.utils

import spray.json._

/**
  * `JsonFormat` creation helper to allow parsing objects which cannot be
  * directly produced by spray-json. The object is serialized by first converting
  * it to a `B` object, and deserialized by first deserializing to a `B` object
  * and then converting that back.
  *
  * @tparam A the type itself
  * @tparam B the type to delegate the serialization to
  * @tparam JFB the format used for `B`
  */
abstract class AbstractMappedJsonFormat[A,B,JFB<:JsonFormat[B]]( val apply: B ⇒ A, val unapply: A ⇒ B )( implicit val jfb:JFB )
  extends JsonFormat[A]
{

  /**
   * Writing goes through unapply and then B's format, so the JSON shape is exactly the shape of B.
   */
  override def write( obj : A ) : JsValue = unapply( obj ).toJson
  /**
   * Reading fails with B's deserialization error before apply is called if the JSON doesn't match
   * B.
   */
  override def read( json : JsValue ): A = apply ( json.convertTo[B] )

}

/**
  * `JsonFormat` for `A` which delegates the serialization to the `JsonFormat` of `B`.
  *
  * @tparam A the type itself
  * @tparam B the type to delegate the serialization to
  */
class MappedJsonFormat[A,B : JsonFormat]( apply: B ⇒ A, unapply: A ⇒ B )
  extends AbstractMappedJsonFormat[A,B,JsonFormat[B]]( apply, unapply )
  with    JsonFormat[A]

/**
 * Requires a root format for B so that the mapped format can itself be a root format.
 */
class MappedRootJsonFormat[A,B : RootJsonFormat]( apply: B ⇒ A, unapply: A ⇒ B )
  extends AbstractMappedJsonFormat[A,B,RootJsonFormat[B]]( apply, unapply )
    with RootJsonFormat[A]

object MappedJsonFormat {

  /**
   * Lets Any and Root share one curried signature and differ only in the kind of format they
   * return.
   */
  protected[this] abstract class Factory[JF[X]<:JsonFormat[X]] {
    def apply[A,B : JF](apply: B ⇒ A)(unapply: A ⇒ B) : JF[A]
  }

  object Any extends Factory[JsonFormat] {

    override def apply[A, B : JsonFormat ]( apply: B => A )( unapply: A => B ) : JsonFormat[A] =
    {
      new MappedJsonFormat[A,B]( apply, unapply )
    }

  }

  object Root extends Factory[RootJsonFormat] {

    override def apply[A, B : RootJsonFormat ]( apply: B => A )( unapply: A => B ) : RootJsonFormat[A] =
    {
      new MappedRootJsonFormat[A,B]( apply, unapply ) {}
    }

  }

}
