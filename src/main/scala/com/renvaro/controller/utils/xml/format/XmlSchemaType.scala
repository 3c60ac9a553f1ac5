/*
 * Describes XML Schema value types: each descriptor pairs an expanded type name with a runtime
 * type test, a cast from Any, and the reader and writer that move that type through the pull-based
 * XML stream. XmlSimpleSchemaTypes registers one implicit descriptor per built-in scalar and
 * converts its text through a Formatter. XmlArraySchemaTypes adds Seq types in its own namespace
 * whose readers and writers hand each item to the element type's descriptor. Callers wrap raw
 * values with value, which casts first and yields a Value that writes itself with its descriptor;
 * DefaultSchemaTypes is the shared registry instance.
 */
package com.renvaro.controller.utils.xml.format

import com.renvaro.controller.utils.xml.xmlpull.{XmlSerializer, XmlWriting, XmlReading}
import com.renvaro.controller.utils.xml.{XmlNamespace, ExpandedName}
import com.renvaro.controller.utils.unsigned.{UInt, ULong, UShort, UByte}
import org.joda.time.{Duration, DateTime}
import com.renvaro.controller.utils.formatter.Formatter

/**
 * Sealed, so direct subclasses exist only in this file; the abstract subclasses below stay open.
 */
sealed abstract class XmlSchemaType[A] {

  /**
   * Path-dependent on its descriptor: a Value made by one XmlSchemaType instance has a different
   * type from one made by another, and write uses the writer of the instance that created it.
   */
  case class Value(value: A) extends TypedValue[A] {

    /**
     * @return the XmlSchemaType that is attached to this value.
     */
    def xmlSchemaType: XmlSchemaType[A] = XmlSchemaType.this

    /**
     * writes this value to the xml stream.
     */
    def write(serializer: XmlSerializer): Unit = xmlWriting.write(serializer, value)
  }

  /**
   * Converts an arbitrary object to A and may throw on a mismatched input; outside code reaches it
   * only through cast.
   */
  protected[this] def castImpl: Any => A

  def cast(value: Any): A = castImpl(value)

  /**
   * Runtime test of whether a value already has this type's Scala type, done without casting.
   */
  def isInstance: Any => Boolean

  /**
   * Casting happens here, so a mismatched input fails when it is wrapped rather than later when
   * the Value is written.
   */
  def value(value: Any): Value = Value(cast(value))

  def typeNamespace: XmlNamespace

  def typeName: ExpandedName

  def xmlWriting: XmlWriting[A]

  def xmlReading: XmlReading[A]

  /**
   * String.valueOf prints "null" instead of throwing if typeName is still null.
   */
  override def toString = String.valueOf(typeName)

}

/**
 * Each scalar descriptor is an implicit val, so code needing an XmlSchemaSimpleType[A] can find it
 * by implicit lookup once this registry's members are imported.
 */
abstract class XmlSimpleSchemaTypes extends TypedValueFactory {

  /**
   * Scalar types also convert to and from text; fromString reports failure as an Option.
   */
  abstract class XmlSchemaSimpleType[A] extends XmlSchemaType[A] {

    def toString(a: A): String

    def fromString(s: String): Option[A]
  }

  case class UnknownXmlSchemaSimpleValue(valueAsString: String, typeName: ExpandedName)

  /**
   * The curried lists let each registration below read as name, type test, cast, formatter; only
   * the first list takes part in case-class equality, so two registrations with the same namespace
   * and local name compare equal.
   */
  case class BasicXmlSchemaSimpleType[A](typeNamespace: XmlNamespace, localName: String)
                                   (val isInstance: Any => Boolean)
                                   (protected[this] val castImpl: Any => A)
                                   (implicit formatter: Formatter[A])
        extends XmlSchemaSimpleType[A] {

    /**
     * For example the string registration gets the name string in the xsd namespace.
     */
    val typeName: ExpandedName = typeNamespace *:* localName

    def toString(a: A): String = formatter.toString(a)

    def fromString(s: String): Option[A] = formatter.fromString(s)

    /**
     * This descriptor is passed explicitly into the implicit list of both the writer and the
     * reader.
     */
    val xmlWriting: ValueWriting[A] = new ValueWriting[A]()(this)
    
    val xmlReading: ValueReading[A] = new ValueReading[A]()(this)
  }

  /**
   * isInstanceOf and asInstanceOf on Any check the boxed class for value types, so a
   * java.lang.Integer passes IntSchemaType.isInstance.
   */
  implicit val StringSchemaType: XmlSchemaSimpleType[String] = BasicXmlSchemaSimpleType[String](XmlSimpleSchemaTypes.xsd, "string")((_: Any).isInstanceOf[String])(_.asInstanceOf[String])(Formatter.StringFormatter)
  implicit val ByteSchemaType: XmlSchemaSimpleType[Byte] = BasicXmlSchemaSimpleType[Byte](XmlSimpleSchemaTypes.xsd, "byte")((_: Any).isInstanceOf[Byte])(_.asInstanceOf[Byte])(Formatter.ByteFormatter)
  implicit val UByteSchemaType: XmlSchemaSimpleType[UByte] = BasicXmlSchemaSimpleType[UByte](XmlSimpleSchemaTypes.xsd, "unsignedByte")((_: Any).isInstanceOf[UByte])(_.asInstanceOf[UByte])(Formatter.UByteFormatter)
  implicit val ShortSchemaType: XmlSchemaSimpleType[Short] = BasicXmlSchemaSimpleType[Short](XmlSimpleSchemaTypes.xsd, "short")((_: Any).isInstanceOf[Short])(_.asInstanceOf[Short])(Formatter.ShortFormatter)
  implicit val UShortSchemaType: XmlSchemaSimpleType[UShort] = BasicXmlSchemaSimpleType[UShort](XmlSimpleSchemaTypes.xsd, "unsignedShort")((_: Any).isInstanceOf[UShort])(_.asInstanceOf[UShort])(Formatter.UShortFormatter)
  implicit val UIntSchemaType: XmlSchemaSimpleType[UInt] = BasicXmlSchemaSimpleType[UInt](XmlSimpleSchemaTypes.xsd, "unsignedInt")((_: Any).isInstanceOf[UInt])(_.asInstanceOf[UInt])(Formatter.UIntFormatter)
  implicit val IntSchemaType: XmlSchemaSimpleType[Int] = BasicXmlSchemaSimpleType[Int](XmlSimpleSchemaTypes.xsd, "int")((_: Any).isInstanceOf[Int])(_.asInstanceOf[Int])(Formatter.IntFormatter)
  implicit val LongSchemaType: XmlSchemaSimpleType[Long] = BasicXmlSchemaSimpleType[Long](XmlSimpleSchemaTypes.xsd, "long")((_: Any).isInstanceOf[Long])(_.asInstanceOf[Long])(Formatter.LongFormatter)
  implicit val ULongSchemaType: XmlSchemaSimpleType[ULong] = BasicXmlSchemaSimpleType[ULong](XmlSimpleSchemaTypes.xsd, "unsignedLong")((_: Any).isInstanceOf[ULong])(_.asInstanceOf[ULong])(Formatter.ULongFormatter)
  implicit val FloatSchemaType: XmlSchemaSimpleType[Float] = BasicXmlSchemaSimpleType[Float](XmlSimpleSchemaTypes.xsd, "float")((_: Any).isInstanceOf[Float])(_.asInstanceOf[Float])(Formatter.FloatFormatter)
  implicit val DoubleSchemaType: XmlSchemaSimpleType[Double] = BasicXmlSchemaSimpleType[Double](XmlSimpleSchemaTypes.xsd, "double")((_: Any).isInstanceOf[Double])(_.asInstanceOf[Double])(Formatter.DoubleFormatter)
  implicit val DecimalSchemaType: XmlSchemaSimpleType[BigDecimal] = BasicXmlSchemaSimpleType[BigDecimal](XmlSimpleSchemaTypes.xsd, "decimal")((_: Any).isInstanceOf[BigDecimal])(_.asInstanceOf[BigDecimal])(Formatter.BigDecimalFormatter)
  implicit val BooleanSchemaType: XmlSchemaSimpleType[Boolean] = BasicXmlSchemaSimpleType[Boolean](XmlSimpleSchemaTypes.xsd, "boolean")((_: Any).isInstanceOf[Boolean])(_.asInstanceOf[Boolean])(Formatter.BooleanFormatter)
  implicit val DateTimeSchemaType: XmlSchemaSimpleType[DateTime] = BasicXmlSchemaSimpleType[DateTime](XmlSimpleSchemaTypes.xsd, "dateTime")((_: Any).isInstanceOf[DateTime])(_.asInstanceOf[DateTime])(Formatter.UTCDateTimeFormatter)
  implicit val DurationSchemaType: XmlSchemaSimpleType[Duration] = BasicXmlSchemaSimpleType[Duration](XmlSimpleSchemaTypes.xsd, "duration")((_: Any).isInstanceOf[Duration])(_.asInstanceOf[Duration])(Formatter.DurationFormatter)
  /**
   * Built by hand rather than with BasicXmlSchemaSimpleType because ExpandedName brings its own
   * formatter plus a dedicated reader and writer instead of the generic value ones.
   */
  implicit object QNameSchemaType extends XmlSchemaSimpleType[ExpandedName] {
    val typeNamespace: XmlNamespace = XmlSimpleSchemaTypes.xsd
    val typeName: ExpandedName = typeNamespace *:* "QName"
    protected[this] val castImpl: Any => ExpandedName = _.asInstanceOf[ExpandedName]
    val isInstance: (Any) => Boolean = (_: Any).isInstanceOf[ExpandedName]

    def toString(a: ExpandedName): String = ExpandedName.Formatter.toString(a)

    def fromString(s: String): Option[ExpandedName] = ExpandedName.Formatter.fromString(s)

    /**
     * the way how to write the specific underlying type of the XmlSimpleType
     */
    val xmlWriting: XmlWriting[ExpandedName] = new ExpandedNameWriting()

    val xmlReading: XmlReading[ExpandedName] = new ExpandedNameReading()
  }

  /**
   * Built on first use; holds 16 descriptors.
   */
  private[this] lazy val simpleTypes: Seq[XmlSchemaType[_]] = Seq(
    QNameSchemaType,
    StringSchemaType,
    ByteSchemaType,
    UByteSchemaType,
    ShortSchemaType,
    UShortSchemaType,
    IntSchemaType,
    UIntSchemaType,
    LongSchemaType,
    ULongSchemaType,
    FloatSchemaType,
    DoubleSchemaType,
    DecimalSchemaType,
    DateTimeSchemaType,
    DurationSchemaType,
    BooleanSchemaType
  )

  /**
   * In this class both methods return the same 16 scalars; XmlArraySchemaTypes overrides both and
   * reaches this list through super.all.
   */
  def allUnique: Seq[XmlSchemaType[_]] = simpleTypes

  def all: Seq[XmlSchemaType[_]] = simpleTypes
}

object XmlSimpleSchemaTypes {
  /**
   * Every scalar type name above is in this namespace, written with the xsd prefix.
   */
  val xsd: XmlNamespace = XmlNamespace("http://www.w3.org/2001/XMLSchema", "xsd")
  val xsi: XmlNamespace = XmlNamespace("http://www.w3.org/2001/XMLSchema-instance", "xsi")
  val TypeAttributeName: ExpandedName = xsi *:* "type"
}

/**
 * nameSpace holds every array type name declared here; elementNameSpaceOverride, when set,
 * replaces the item namespace of each BasicXmlSchemaArrayType but not of ArrayOfAnyType.
 */
abstract class XmlArraySchemaTypes(val nameSpace: XmlNamespace,
                                   elementNameSpaceOverride: Option[XmlNamespace] = None) extends XmlSimpleSchemaTypes{ outer =>

  abstract class XmlSchemaArrayType[A] extends XmlSchemaType[Seq[A]] {

    def elementNameSpace: XmlNamespace

    def elementName: ExpandedName
  }

  class BasicXmlSchemaArrayType[A](val typeName: ExpandedName)(implicit val elementType: XmlSchemaSimpleType[A])
        extends XmlSchemaArrayType[A] {

    /**
     * With no override, ArrayOfIntSchemaType gets item name xsd:int; with override X it becomes
     * X:int, while typeName stays nameSpace:ArrayOfInt.
     */
    lazy val elementNameSpace: XmlNamespace = elementNameSpaceOverride.getOrElse(elementType.typeNamespace)

    lazy val typeNamespace: XmlNamespace = outer.nameSpace

    lazy val elementName: ExpandedName =  elementNameSpace *:* elementType.typeName.localName

    /**
     * Casts item by item, so a Seq fails at its first item the element type cannot cast, and any
     * non-Seq raises IllegalArgumentException naming the item element.
     */
    lazy protected[this] val castImpl: Any => Seq[A] = {
      case in: Seq[_] => in map {elementType.cast _}
      case other => throw new IllegalArgumentException("Unable to cast " + other + " to Seq[" + elementName + "]")
    }

    /**
     * An empty Seq is an instance of every array type, since forall over no items is true.
     */
    lazy val isInstance: (Any) => Boolean = {
      case in: Seq[_] => in.forall(elementType.isInstance)
      case _ => false
    }

    /**
     * The writer writes each item with a value writer for the element type; the reader reuses the
     * element type's own reader for each item.
     */
    lazy val xmlWriting: ArrayValueWriting[A] = new ArrayValueWriting[A]()(this, new ValueIntoArrayWriting[A]()(elementType))
    lazy val xmlReading: ArrayValueReading[A] = new ArrayValueReading[A]()(this, elementType.xmlReading)
  }

  implicit val ArrayOfByteSchemaType: XmlSchemaArrayType[Byte] = new BasicXmlSchemaArrayType[Byte](nameSpace *:* "ArrayOfByte")
  implicit val ArrayOfShortSchemaType: BasicXmlSchemaArrayType[Short] = new BasicXmlSchemaArrayType[Short](nameSpace *:* "ArrayOfShort")
  implicit val ArrayOfUShortSchemaType: BasicXmlSchemaArrayType[UShort] = new BasicXmlSchemaArrayType[UShort](nameSpace *:* "ArrayOfUnsignedShort")
  implicit val ArrayOfIntSchemaType: BasicXmlSchemaArrayType[Int] = new BasicXmlSchemaArrayType[Int](nameSpace *:* "ArrayOfInt")
  implicit val ArrayOfUIntSchemaType: BasicXmlSchemaArrayType[UInt] = new BasicXmlSchemaArrayType[UInt](nameSpace *:* "ArrayOfUnsignedInt")
  implicit val ArrayOfLongSchemaType: BasicXmlSchemaArrayType[Long] = new BasicXmlSchemaArrayType[Long](nameSpace *:* "ArrayOfLong")
  implicit val ArrayOfULongSchemaType: BasicXmlSchemaArrayType[ULong] = new BasicXmlSchemaArrayType[ULong](nameSpace *:* "ArrayOfUnsignedLong")
  implicit val ArrayOfFloatSchemaType: XmlSchemaArrayType[Float] = new BasicXmlSchemaArrayType[Float](nameSpace *:* "ArrayOfFloat")
  implicit val ArrayOfDoubleSchemaType: XmlSchemaArrayType[Double] = new BasicXmlSchemaArrayType[Double](nameSpace *:* "ArrayOfDouble")
  implicit val ArrayOfDecimalSchemaType: XmlSchemaArrayType[BigDecimal] = new BasicXmlSchemaArrayType[BigDecimal](nameSpace *:* "ArrayOfDecimal")
  implicit val ArrayOfDateTimeSchemaType: XmlSchemaArrayType[DateTime] = new BasicXmlSchemaArrayType[DateTime](nameSpace *:* "ArrayOfDateTime")
  implicit val ArrayOfStringSchemaType: XmlSchemaArrayType[String] = new BasicXmlSchemaArrayType[String](nameSpace *:* "ArrayOfString")
  implicit val ArrayOfBooleanSchemaType: XmlSchemaArrayType[Boolean] = new BasicXmlSchemaArrayType[Boolean](nameSpace *:* "ArrayOfBoolean")
  implicit val ArrayOfDurationSchemaType: BasicXmlSchemaArrayType[Duration] = new BasicXmlSchemaArrayType[Duration](nameSpace *:* "ArrayOfDuration")
  /**
   * Holds items of any type: its name, namespace and item namespace all come from outer.nameSpace,
   * and each item is read and written through a converter given this whole registry.
   */
  implicit val ArrayOfAnyType: XmlSchemaArrayType[Any] = new XmlSchemaArrayType[Any] {

    lazy val typeNamespace: XmlNamespace = outer.nameSpace

    lazy val elementNameSpace: XmlNamespace = outer.nameSpace

    lazy val typeName: ExpandedName = outer.nameSpace *:* "ArrayOfAnyType"

    def elementName: ExpandedName = outer.nameSpace *:* "anyType"

    // Checks only that the input is a Seq, throwing ClassCastException otherwise; items are left
    // as they are.
    val castImpl: Any => Seq[Any] = _.asInstanceOf[Seq[Any]]

    // True for any Seq whatever its items, including an empty one.
    val isInstance: (Any) => Boolean = {case in: Seq[_] => true case other => false}
    lazy val xmlWriting: XmlWriting[Seq[Any]] = new ArrayValueWriting[Any]()(this, new AnyValueWriting(outer))
    lazy val xmlReading: XmlReading[Seq[Any]] = new ArrayValueReading[Any]()(this, new AnyValueReading(outer))
  }

  /**
   * Calls allUnique dynamically, so all follows whatever allUnique a subclass provides.
   */
  private[this] lazy val arrays: Seq[XmlSchemaType[_]] = allUnique

  override def allUnique: Seq[XmlSchemaType[_]] = uniqueArrays

  /**
   * The parent's 16 scalars followed by 15 array types, 31 in all; it must use super.all, because
   * all resolves to arrays, which is built from this very list.
   */
  private[this] lazy val uniqueArrays = super.all ++ Seq(
    ArrayOfBooleanSchemaType,
    ArrayOfByteSchemaType,
    ArrayOfShortSchemaType,
    ArrayOfUShortSchemaType,
    ArrayOfIntSchemaType,
    ArrayOfUIntSchemaType,
    ArrayOfLongSchemaType,
    ArrayOfULongSchemaType,
    ArrayOfFloatSchemaType,
    ArrayOfDoubleSchemaType,
    ArrayOfDecimalSchemaType,
    ArrayOfStringSchemaType,
    ArrayOfDateTimeSchemaType,
    ArrayOfDurationSchemaType,
    ArrayOfAnyType
  )

  /**
   * Returns the same sequence as allUnique unless a subclass overrides allUnique.
   */
  override def all: Seq[XmlSchemaType[_]] = arrays

}

/**
 * Array types live in this namespace while item names keep the xsd namespace, since no override is
 * passed.
 */
object DefaultSchemaTypes extends XmlArraySchemaTypes(XmlNamespace("http://www.vendor.example/xml/common", "ai"))
