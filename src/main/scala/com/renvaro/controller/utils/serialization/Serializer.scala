package com.renvaro.controller.utils.serialization

import java.io.{File, NotSerializableException}
import java.math.BigInteger
import java.nio.ByteBuffer

import com.renvaro.controller.utils.l10n.Utf8
import com.renvaro.controller.utils.types.{=!=, ImplicitResolving}
import com.renvaro.controller.utils.unsigned.{UByte, UInt, ULong, UShort}
import org.joda.time.{DateTime, DateTimeZone, Duration => JodaDuration}

import scala.annotation.tailrec
import scala.collection.generic.CanBuildFrom
import scala.reflect.ClassTag
import shapeless.labelled._
import shapeless._

import scala.util.Try

/**
  * A Serializer takes a value of type `A` and writes it directly into a ByteBuffer (`serializeTo`) and reads it back
  * from a ByteBuffer (`deserializeFrom`).
  *
  * - We do not have to construct an intermediate AST.
  *
  * - We are able to represent fixed-length encodings.
  *
  *
  * Lets note in passing that all operations are inherently unsafe in the following ways:
  *
  *  - We operate on ByteBuffers and reading/writing too many bytes will not alert the compiler etc.
  *
  *  - We use type casts.
  *
  *  - We use mutable ByteBuffers.
  *
  *  These dangers are nonetheless contained in this file and do not permeate the outside.
  *
  *  One brittle point is the implicit val resolution required for the [[Serializer]] of Shapeless'
  *  labelled Generic. Within this file this works without problems, but if any client
  *  tries to explicitly summon a labelled Generic, scalac crashes very hard and with much burning.
  *
  */
trait Serializer[A] {

  // self names the outer Serializer inside the anonymous Serializers built by the combinators
  // below.
  self =>

  /**
    * Writes the `value` into the `byteBuffer` starting at the `byteBuffer`'s current position.
    * If the current position + the size of the written `value` exceeds the `byteBuffer`'s size, the behavior is undefined
    * (will usually however result in an Exception like an `IndexOutOfBoundsException` or a `BufferOverflowException`).
    * If successful the `byteBuffer`'s position is set to its previous current position + the size of the written `value`.
    */
  def serializeTo(value: A, byteBuffer: ByteBuffer): Unit

  /**
    * Reads a value from the `byteBuffer` starting at the `byteBuffer`'s current position and reconstructs the original value.
    * If the current position + the size of the read `value` exceeds the `byteBuffer`'s size, the behavior is undefined
    * (will usually however result in an Exception like an `IndexOutOfBoundsException` or a `BufferUnderflowException`).
    * If successful the `byteBuffer`'s position is set to its previous current position + the size of the read `value`.
    */
  def deserializeFrom(byteBuffer: ByteBuffer): A

  /**
    * Creates a `Serializer[B]` from this `Serializer[A]`, given maps in both directions between `A` and `B`.
    *
    * Use when you did not create a type via a case-class/case-object.
    */
  final def biMap[B](aToB: A => B)(bToA: B => A): Serializer[B] = new Serializer[B] {
    // biMap adds no bytes, so the encoding of B is exactly that of A.
    override def serializeTo(value: B, byteBuffer: ByteBuffer): Unit = self.serializeTo(bToA(value), byteBuffer)

    override def deserializeFrom(byteBuffer: ByteBuffer): B = aToB(self.deserializeFrom(byteBuffer))
  }

  /**
    * Use when confronted with a value of type `A` that really is the discriminator for a value of type `B`:
    * the `A` is written first and then decides which `Serializer[B]` handles the rest.
    *
    * Example: You have a `dog` field that is a `Dog` and the `Dog` entity contains a `breed: Breed` field (where
    * the `Breed` field is effectively a coproduct containing i.e `Labrador, Schnauzer, Terrier,...`).
    * So you may say that you "discriminate by `Breed`".
    *
    * @param f A function building a Serializer of an instance of `B`
    * @param g A function providing the discriminator for an instance of `B`.
    * @tparam B the type contained in the `A`.
    * @return a Serializer for a `B`, that knows how to serialize instances of `A` and `B`.
    */
  final def asDiscriminatorFor[B](f: A ⇒ Serializer[_ <: B])(g: B ⇒ A): Serializer[B] = new Serializer[B] {
    override def serializeTo(value: B, byteBuffer: ByteBuffer): Unit = {
      val a: A = g(value)
      self.serializeTo(a, byteBuffer)
      // f may hand out the Serializer of a subtype of B; g has chosen it for this value.
      f(a).asInstanceOf[Serializer[B]].serializeTo(value, byteBuffer)
    }

    override def deserializeFrom(byteBuffer: ByteBuffer): B = {
      val a: A = self.deserializeFrom(byteBuffer)
      // The discriminator read first picks the Serializer for the rest. f must therefore map each
      // A to a Serializer with the same layout on both sides.
      f(a).deserializeFrom(byteBuffer)
    }
  }

  /**
    * Narrows a `Serializer[A]` to a `Serializer[B]` if `B` is a subclass of `A` _and_ if the ClassTag of `A` is sufficient
    * for distinguishing `A` from `B` at runtime.
    * Note that `narrow` will fail to operate in many cases (but not all) if `A` is of the form `BaseC[T1, T2, ...]` and
    * `B` the form `DerivedC[S1, S2, ...]`.
    *
    *
    * Example:
    *
    * `trait Animal`
    *
    * `trait Mammal extends Animal`
    *
    * `case class Dog(…) extends Mammal`
    *
    * `narrow[Animal, Mammal](...)` will 'work' as `Mammal` can be distinguished from `Animal` via is (`… is Mammal == true`)
    *
    * `narrow[Mammal, Dog](...)` will 'work' as `Dog` can be distinguished from `Mammal` via is (`… is Dog == true`)
    *
    * `narrow[Animal,Dog](…)` will work as `Dog` can be distinguished from `Animal` via is (`… is Dog == true`)
    *
    *
    * Example with type parameters:
    *
    * `narrow[Seq[Int], List[Int]](...)` will 'work' as `List[Int]` can be distinguished from `Seq[Int]` via is (`… is List == true`)
    *
    * ...
    *
    * `narrow[List[Int], Seq[Int]](...)` will _not_ 'work' as the `Seq[Int]` CANNOT be distinguished from `List[Int]` via is (`… is Seq == true` is always true, but never false)
    *
    * ...
    *
    * `narrow[List[Int], List[String]](...)` will _not_ 'work' as while `List[String]` can be be distinguished from `List[Int]` via is (`List[String](…) is List == true`),
    * it is _not_ true the other way round (Scala will "`Unchecked`"): `List[Int](…) is List == true`
    *
    *
    * To summarize: `narrow` will generally work within its intended scope, for example within a `trait` and all its implementations (though you know that it will not work for the
    * `List[Int]` vs `Seq[Int]` and `List[Int]` vs `List[String]` combination) but will have lots of unintended side effects like a serializer for `None.type`
    * actually de/serializing all `Option`s (Some and None).
    *
    */
  def narrow[B <: A](implicit classTagA: ClassTag[A], classTagB: ClassTag[B]):Serializer[B] = new Serializer[B] {
    override def serializeTo(value: B, byteBuffer: ByteBuffer): Unit = self.serializeTo(value, byteBuffer)

    override def deserializeFrom(byteBuffer: ByteBuffer): B =  self.deserializeFrom(byteBuffer) match {
      // The type test runs through classTagB on the erased class only, so type arguments are not
      // checked. Writing is unchanged; only reading can throw.
      case b: B ⇒ b
      case somethingElse ⇒ throw new UnexpectedDeserializedClassException[A, B](somethingElse, classTagA, classTagB)
    }
  }

  def widen[B](f: B ⇒ A)(implicit classTagA: ClassTag[A], classTagB: ClassTag[B]):Serializer[B] = this.biMap[B]{ a ⇒ a.asInstanceOf[B] } { // This cast will never throw a [[ClassCastException]]
    // A is tested before B, so a B that is also an A is written as-is and f is not applied.
    case a: A  ⇒ a
    case b: B  ⇒ f(b)
  }

}

/**
  * The derivation instances of [[Serializer.Generic]]. Serializer extends them, so they are in the implicit
  * scope of every Serializer (below the instances Serializer itself defines); `Generic._` imports them.
  */
trait GenericInstances {

  implicit val hNil: Serializer[HNil] = new Serializer[HNil] {
    // HNil takes zero bytes and ends every product.
    override def serializeTo(value: HNil, byteBuffer: ByteBuffer): Unit = {}

    override def deserializeFrom(byteBuffer: ByteBuffer): HNil = HNil
  }

  implicit val cNil: Serializer[CNil] = new Serializer[CNil] {
    private def fail(): Nothing = throw new NotSerializableException("Inconceivable: CNil Serialization CANNOT occur.")

    // Reached only when no case name matched while reading, or a CNil value is written, which
    // cannot exist.
    override def serializeTo(value: CNil, byteBuffer: ByteBuffer): Unit = fail()

    override def deserializeFrom(byteBuffer: ByteBuffer): CNil = fail()
  }

  // Tags a value with its label type; a no-op at runtime.
  private def field[K, V](v: V): FieldType[K, V] = v.asInstanceOf[FieldType[K, V]]

  implicit def hCons[K <: Symbol, H, T <: HList](
                                                  implicit headSerializer: Serializer[H],
                                                  tailSerializer: Serializer[T]
                                                ): Serializer[FieldType[K, H] :: T] = new Serializer[FieldType[K, H] :: T] {
    override def serializeTo(value: FieldType[K, H] :: T, byteBuffer: ByteBuffer): Unit = {
      // Fields are written in declaration order with no labels. Reordering or inserting fields
      // changes the format without any error on read.
      headSerializer.serializeTo(value.head, byteBuffer)
      tailSerializer.serializeTo(value.tail, byteBuffer)
    }

    override def deserializeFrom(byteBuffer: ByteBuffer): FieldType[K, H] :: T = {
      val head: H = headSerializer.deserializeFrom(byteBuffer)
      val tail: T = tailSerializer.deserializeFrom(byteBuffer)
      field[K, H](head) :: tail
    }
  }

  /**
    * @param headSerializer A serializer for the head [[H]] of the [[Coproduct]] [[H]] :+: [[T]]
    * @param tailSerializer A [[Serializer]] for the tail [[T]] of the [[Coproduct]] [[H]] :+: [[T]]
    * @tparam K The type of the LABEL for [[H]]; its name is written before the head's value.
    * @tparam H The Head of the [[Coproduct]]
    * @tparam T The Tail of the [[Coproduct]]
    * @return A [[Serializer]] for the concrete [[Coproduct]] [[H]] :+: [[T]]
    */
  implicit def cCons[K <: Symbol, H, T <: Coproduct](
                                                      implicit
                                                      witness: Witness.Aux[K],
                                                      headSerializer: Serializer[H],
                                                      tailSerializer: Serializer[T]
                                                    ): Serializer[FieldType[K, H] :+: T] = new Serializer[:+:[FieldType[K, H], T]] {
    override def serializeTo(value: :+:[FieldType[K, H], T], byteBuffer: ByteBuffer): Unit = value match {
      case Inl(h) ⇒
        // Exactly one case name is written per coproduct value, because Inr adds nothing and
        // delegates the whole value to the tail.
        Serializer.string.serializeTo(witness.value.name, byteBuffer)
        headSerializer.serializeTo(h, byteBuffer)
      case Inr(t) ⇒
        tailSerializer.serializeTo(t, byteBuffer)
    }

    override def deserializeFrom(byteBuffer: ByteBuffer): :+:[FieldType[K, H], T] = {
      // The name is read here only to test it, and a mismatch rewinds to resetPos so the next
      // cCons in the chain reads the same name again. If no case matches, the chain ends in
      // cNil, which throws. Renaming a case therefore makes previously written data unreadable.
      val resetPos: Int = byteBuffer.position()
      val name: String = Serializer.string.deserializeFrom(byteBuffer)
      if (name == witness.value.name) {
        Inl[FieldType[K, H], T](field[K, H](headSerializer.deserializeFrom(byteBuffer)))
      } else {
        byteBuffer.position(resetPos)
        Inr[FieldType[K, H], T](tailSerializer.deserializeFrom(byteBuffer))
      }
    }
  }

  /*
   * The return type contains a Serializer (Lazy[Serializer[B]) which is an implicit val which is not found if:
   * - The return type is not explicitly provided
   * - The Lazy[…] wrapper is not added/omitted
   * - The [A, B] type parameters are switched
   * - The underlying is not declared implicit
   * - The self type is not added/omitted/changed
   * Any change to the [[generic]] Serializer will manifest itself in hundreds of non-sensical error messages
   * in client code if a client tries to explicitly summon a Serializer for his labelled HList/Coproduct/Generic.
   * Clients that only rely on the automatic derivation for their Root type like
   * {{{
   *   final case class Root(…)
   *   object Root {
   *     implicit def serializer: Serializer[Root] = implicitly[Serializer[Root]]
   *   }
   * }}}
   * are fine.
   */
  implicit def generic[A, B](
                              implicit
                              generic: LabelledGeneric.Aux[A, B] ,
                              underlying: Lazy[Serializer[B]]
                            ): Serializer[A] = new Serializer[A] {
    // underlying.value is taken at each call, not when this Serializer is built, so derivation
    // for recursive types can complete.
    override def serializeTo(value: A, byteBuffer: ByteBuffer): Unit = underlying.value.serializeTo(generic.to(value), byteBuffer)

    override def deserializeFrom(byteBuffer: ByteBuffer): A = generic.from(underlying.value.deserializeFrom(byteBuffer))
  }
}

/**
  * Provides the ''common'' Serializers for
  *
  *   - all the primitive-like types (Boolean, Int, Float, String, DateTime,...) in [[Serializer$]]
  *   - all product-like Serializer (`case classes`, `case objects`) in [[Serializer.Generic]]. Those Serializers will be automatically derived for you.
  *   - all co-products Serializer (`sealed traits` (more generally `union types`)) in [[Serializer.Generic]]. Those Serializers will automatically be derived for you.
  *   - the collections Serializers in [[Serializer]]: `Option`, `Map` and the Traversables (`traversable`) are provided implicitly; `collection` builds one from an explicit element Serializer.
  */
object Serializer extends ImplicitResolving[Serializer] with GenericInstances {

  def fail[A](implicit ct: ClassTag[A]): Serializer[A] = new Serializer[A] {
    override def serializeTo(value: A, byteBuffer: ByteBuffer): Unit =
      throw new UnableToSerializeException(value, new NoAvailableSerializerException[A](ct))
    override def deserializeFrom(byteBuffer: ByteBuffer): A = {
      // Everything up to the limit is consumed and attached to the exception, so the buffer is
      // left at its limit after this call.
      val arr = new Array[Byte](byteBuffer.limit() - byteBuffer.position())
      byteBuffer.get(arr)
      throw new UnableToDeSerializeException(arr, new NoAvailableSerializerException[A](ct))
    }
  }

  import Predef.{ any2stringadd ⇒ _, _ }

  implicit val byte: Serializer[Byte] = new Serializer[Byte] {
    override def serializeTo(value: Byte, byteBuffer: ByteBuffer): Unit = byteBuffer.put(value)

    override def deserializeFrom(byteBuffer: ByteBuffer): Byte = byteBuffer.get()
  }

  implicit val boolean: Serializer[Boolean] = new Serializer[Boolean] {
    override def serializeTo(value: Boolean, byteBuffer: ByteBuffer): Unit = byteBuffer.put((if (value) 1 else 0): Byte)

    // Only the byte 1 is read as true; any other byte, not only 0, yields false.
    override def deserializeFrom(byteBuffer: ByteBuffer): Boolean = byteBuffer.get() == 1
  }

  implicit val ubyte: Serializer[UByte] = new Serializer[UByte] {
    override def serializeTo(value: UByte, byteBuffer: ByteBuffer): Unit = byteBuffer.put(value.byteValue)

    // The signed byte is stored unchanged, so UByte 255 is written as byte -1 and read back as
    // 255.
    override def deserializeFrom(byteBuffer: ByteBuffer): UByte = UByte(byteBuffer.get())
  }

  implicit val short: Serializer[Short] = new Serializer[Short] {

    override def serializeTo(value: Short, byteBuffer: ByteBuffer): Unit = byteBuffer.putShort(value)

    override def deserializeFrom(byteBuffer: ByteBuffer): Short = byteBuffer.getShort()
  }

  implicit val ushort: Serializer[UShort] = new Serializer[UShort] {

    override def serializeTo(value: UShort, byteBuffer: ByteBuffer): Unit = byteBuffer.putShort(value.shortValue)

    override def deserializeFrom(byteBuffer: ByteBuffer): UShort = UShort(byteBuffer.getShort())
  }

  implicit val int: Serializer[Int] = new Serializer[Int] {
    override def serializeTo(value: Int, byteBuffer: ByteBuffer): Unit = byteBuffer.putInt(value)

    override def deserializeFrom(byteBuffer: ByteBuffer): Int = byteBuffer.getInt()
  }


  implicit val uint: Serializer[UInt] = new Serializer[UInt] {

    override def serializeTo(value: UInt, byteBuffer: ByteBuffer): Unit = byteBuffer.putInt(value.intValue)

    override def deserializeFrom(byteBuffer: ByteBuffer): UInt = UInt(byteBuffer.getInt())
  }

  implicit val long: Serializer[Long] = new Serializer[Long] {
    override def serializeTo(value: Long, byteBuffer: ByteBuffer): Unit = byteBuffer.putLong(value)

    override def deserializeFrom(byteBuffer: ByteBuffer): Long = byteBuffer.getLong()
  }

  implicit val ulong: Serializer[ULong] = new Serializer[ULong] {

    override def serializeTo(value: ULong, byteBuffer: ByteBuffer): Unit = byteBuffer.putLong(value.longValue)

    override def deserializeFrom(byteBuffer: ByteBuffer): ULong = ULong(byteBuffer.getLong())
  }

  // Written as scale, length of the unscaled value and the unscaled value's two's-complement bytes.
  implicit val bigDecimal: Serializer[BigDecimal] = new Serializer[BigDecimal] {
    override def serializeTo(value: BigDecimal, byteBuffer: ByteBuffer): Unit = {
      val scale: Int = value.underlying().scale()
      val payLoad: Array[Byte] = value.underlying().unscaledValue().toByteArray //TODO: Performance hit?
      val size: Int = payLoad.length
      byteBuffer.putInt(scale)
      byteBuffer.putInt(size)
      byteBuffer.put(payLoad)
    }

    override def deserializeFrom(byteBuffer: ByteBuffer): BigDecimal = {
      val scale: Int = byteBuffer.getInt()
      val size: Int = byteBuffer.getInt()
      val buffer = new Array[Byte](size)
      byteBuffer.get(buffer)
      // Example: 1.23 has scale 2 and unscaled value 123, whose two's-complement form is the
      // single byte 0x7B, so 4 + 4 + 1 = 9 bytes are written.
      BigDecimal(new BigInt(new BigInteger(buffer)), scale)
    }
  }

  /* Floats are written as their 4-byte IEEE 754 bit pattern (floatToIntBits) instead of being widened
  * to a double, so serialization and deserialization stay symmetric.
  * */

  implicit val float: Serializer[Float] = new Serializer[Float] {
    // floatToIntBits writes every NaN as the one canonical NaN pattern, so NaN payloads are not
    // kept. The same holds for doubles below.
    override def serializeTo(value: Float, byteBuffer: ByteBuffer): Unit = byteBuffer.putInt(java.lang.Float.floatToIntBits(value))

    override def deserializeFrom(byteBuffer: ByteBuffer): Float = java.lang.Float.intBitsToFloat(byteBuffer.getInt())
  }

  implicit val double: Serializer[Double] = new Serializer[Double] {

    override def serializeTo(value: Double, byteBuffer: ByteBuffer): Unit = byteBuffer.putLong(java.lang.Double.doubleToLongBits(value))

    override def deserializeFrom(byteBuffer: ByteBuffer): Double = java.lang.Double.longBitsToDouble(byteBuffer.getLong())
  }

  implicit val string: Serializer[String] = new Serializer[String] {
    override def serializeTo(value: String, byteBuffer: ByteBuffer): Unit = {
      val payload: Array[Byte] = value.getBytes(Utf8)
      // The prefix is the UTF-8 byte count, not the character count. For example, "é" is written
      // as 4 + 2 bytes, and an empty string as the 4-byte prefix 0 alone.
      byteBuffer.putInt(payload.size)
      byteBuffer.put(payload)
    }

    override def deserializeFrom(byteBuffer: ByteBuffer): String = {
      val length = byteBuffer.getInt()
      // A negative length read from corrupt input fails here, when the array is allocated.
      val arr = new Array[Byte](length)
      byteBuffer.get(arr)
      new String(arr, Utf8)
    }
  }

  implicit val duration: Serializer[JodaDuration] = new Serializer[JodaDuration] {
    override def serializeTo(value: JodaDuration, byteBuffer: ByteBuffer): Unit = byteBuffer.putLong(value.getMillis)
    override def deserializeFrom(byteBuffer: ByteBuffer): JodaDuration = new JodaDuration(byteBuffer.getLong())
  }

  implicit val dateTime: Serializer[DateTime] = new Serializer[DateTime] {
    override def serializeTo(value: DateTime, byteBuffer: ByteBuffer): Unit = {
      val instant: Long = value.getMillis
      byteBuffer.putLong(instant)
      // The layout is millis (8 bytes), zone ID as a length-prefixed string, then the zone's
      // offset at that instant (4 bytes). deserializeFrom reads them back in the same order.
      string.serializeTo(value.getZone.getID, byteBuffer)
      byteBuffer.putInt(value.getZone.getOffset(instant))
    }

    override def deserializeFrom(byteBuffer: ByteBuffer): DateTime = {
      val instant: Long = byteBuffer.getLong()
      val zoneId: String = string.deserializeFrom(byteBuffer)
      val offset: Int = byteBuffer.getInt()
      // If forID throws for an ID this runtime does not know, the fixed offset recorded at write
      // time is used. The instant survives, but the zone's rules do not.
      val zone: DateTimeZone = Try{DateTimeZone.forID(zoneId)}.getOrElse(DateTimeZone.forOffsetMillis(offset))
      new DateTime(instant, zone)
    }
  }

  /**
   * The absolute path is stored, so a relative File comes back absolute, resolved against the
   * working directory at write time.
   */
  implicit val file: Serializer[File] = string.biMap(path ⇒ new File(path))(file ⇒ file.getAbsolutePath)

  /**
    * The Serializer of a collection (Seq, Set, IndexedSeq, ...) of elements that have one.
    */
  implicit def traversable[A: Serializer, CC[X] <: Traversable[X]](implicit cbf: CanBuildFrom[Nothing, A, CC[A]]): Serializer[CC[A]] = collection[A, CC](implicitly)

  /**
    * Builds the Serializer of the collection CC of the elements `serializer` writes.
    *
    * The element count is written first as an `Int`, followed by the elements.
    */
  def collection[A, CC[X] <: Traversable[X]](serializer: Serializer[A])(implicit cbf: CanBuildFrom[Nothing, A, CC[A]]) : Serializer[CC[A]] = new Serializer[CC[A]] {
    override def serializeTo(value: CC[A], byteBuffer: ByteBuffer): Unit = {
      val countPos: Int = byteBuffer.position()
      // Four bytes are reserved for the element count and filled in afterwards, so the count comes
      // from the same foreach that writes the elements. For example, three Ints take 4 + 3 * 4 =
      // 16 bytes, with 3 stored at countPos.
      byteBuffer.position(byteBuffer.position() + 4)
      var count = 0
      value.foreach { a =>
        count = count + 1
        serializer.serializeTo(a, byteBuffer)
      }
      // The absolute putInt leaves the position after the last element, where the next value must
      // start.
      byteBuffer.putInt(countPos, count)
    }

    override def deserializeFrom(bb: ByteBuffer): CC[A] = {
      val length: Int = bb.getInt()
      val builder = cbf()
      builder.sizeHint(length)

      @tailrec
      def read(x: Int): Unit = {
        // A count of zero or less yields an empty collection without reading further bytes.
        if (x > 0) {
          builder += serializer.deserializeFrom(bb)
          read(x - 1)
        }
      }

      read(length)
      builder.result()
    }
  }

  object Generic extends GenericInstances

  /**
    * A Serializer that writes nothing and always deserializes to the given `value`.
    */
  def provided[T](value: T): Serializer[T] = new Serializer[T]{
    // This `value` parameter shadows the one given to `provided`. The write ignores its argument,
    // and deserializeFrom returns the value captured at construction.
    override def serializeTo(value: T, byteBuffer: ByteBuffer): Unit = ()

    override def deserializeFrom(byteBuffer: ByteBuffer): T = value
  }

  object Api {
    def serializeTo[A: Serializer](value: A, byteBuffer: ByteBuffer): Unit = Serializer[A].serializeTo(value, byteBuffer)

    /**
     * The =!= evidence rejects A = Nothing, so a call without an explicit type parameter does not
     * compile instead of inferring Nothing.
     */
    def deserializeFrom[A: Serializer](byteBuffer: ByteBuffer)(implicit ev: =!=[A, Nothing]): A = Serializer[A].deserializeFrom(byteBuffer)
  }

  ////////////////////////
  // Collection Support //
  ////////////////////////

  implicit def option[T](implicit serializer: Serializer[T]): Serializer[Option[T]] = new Serializer[Option[T]] {
    override def serializeTo(value: Option[T], byteBuffer: ByteBuffer): Unit = value match {
      // A single tag byte comes first: 0 for None, 1 for Some followed by the value.
      case None ⇒ byteBuffer.put(0: Byte)
      case Some(t) ⇒
        byteBuffer.put(1: Byte)
        serializer.serializeTo(t, byteBuffer)
    }
    override def deserializeFrom(byteBuffer: ByteBuffer): Option[T] = byteBuffer.get() match {
      case 0 ⇒ None
      case 1 ⇒ Some(serializer.deserializeFrom(byteBuffer))
      // Any tag other than 0 or 1 means the buffer is misaligned or corrupt, so it is rejected
      // rather than read as None.
      case other ⇒ throw new NotSerializableException("Unexpected discriminator " + other +" for an Option-Serializer")
    }
  }

  def lazily[A](serializer: ⇒ Serializer[A]): Serializer[A] = new Serializer[A] {
    private var _s: Serializer[A] = _

    private def s: Serializer[A] = {
      // The by-name argument is evaluated on first use and cached. This lets a Serializer refer to
      // itself for recursive types.
      if (_s == null) {
        _s = serializer
        if (_s == null) throw new NullPointerException("lazy Serializer constructor returned null")
      }
      _s
    }

    override def serializeTo(value: A, byteBuffer: ByteBuffer): Unit = s.serializeTo(value, byteBuffer)
    override def deserializeFrom(byteBuffer: ByteBuffer): A = s.deserializeFrom(byteBuffer)
  }

  implicit def map[K: Serializer, V: Serializer]: Serializer[Map[K, V]] = {
    import Serializer.Generic._

    // A map is written as a count followed by (key, value) pairs, each pair as its _1 then its _2
    // field. If keys are duplicated on read, toMap keeps the last one.
    collection[(K, V), Vector](Serializer.Generic.generic).biMap(
      _.toMap
    )(
      _.to[Vector]
    )
  }

  /////////////////////////////////
  // HListSerializer semantics   //
  /////////////////////////////////

  implicit def HListSupportEntry[A](serializer: Serializer[A]): HListSupportEntry[A] = new HListSupportEntry(serializer)
  class HListSupportEntry[A](private val serializer: Serializer[A]) extends AnyVal {
    /**
     * Because `::` ends in a colon it is right-associative, so `sa :: sb` calls this method on sb
     * and yields a Serializer for A :: B :: HNil. Longer chains continue through
     * HListSupportInductive.
     */
    def ::[B](other: Serializer[B]): Serializer[B :: A :: HNil] = other :: serializer :: Generic.hNil
  }

  implicit def HListSupportInductive[L <: HList](serializer: Serializer[L]): HListSupportInductive[L] = new HListSupportInductive[L](serializer)
  class HListSupportInductive[L <: HList](private val serializer: Serializer[L]) extends AnyVal {
    def ::[A](other: Serializer[A]): Serializer[A :: L] = new Serializer[A :: L] {
      override def serializeTo(value: ::[A, L], byteBuffer: ByteBuffer): Unit = {
        other.serializeTo(value.head, byteBuffer)
        serializer.serializeTo(value.tail, byteBuffer)
      }
      // Head is read before tail; Scala evaluates the left operand of `::` first, matching the
      // write order.
      override def deserializeFrom(byteBuffer: ByteBuffer): ::[A, L] = other.deserializeFrom(byteBuffer) :: serializer.deserializeFrom(byteBuffer)
    }

    //Convenience method.
    def as[A](implicit gen: shapeless.Generic.Aux[A, L]): Serializer[A] = new Serializer[A] {
      override def serializeTo(value: A, byteBuffer: ByteBuffer): Unit = serializer.serializeTo(gen.to(value), byteBuffer)
      override def deserializeFrom(byteBuffer: ByteBuffer): A = gen.from(serializer.deserializeFrom(byteBuffer))
    }
  }
}
