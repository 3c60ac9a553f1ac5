package com.renvaro.controller.utils.xml

import xmlpull._
import java.util.UnknownFormatConversionException
import com.renvaro.controller.utils.formatter.Formatter
import scala.collection.breakOut

/**
 * Reading fills a mutable Buffer through the declared setters and then builds a C with
 * makeValueFromBuffer. Writing pulls each field out of a C through the getters.
 */
abstract class ElementDeclaration[C](val name: ExpandedName) {
  
  type Buffer
  def newBuffer(): Buffer
  def makeValueFromBuffer(buffer: Buffer): C

  /* Lets element and attribute names be written as plain strings */
  implicit def stringToExpandedName(string: String): ExpandedName = ExpandedName(string)
  
  /**
   * Get a declaration of an optional XML child which contains values of type T
   * @param name the fully-qualified name of the element in XML
   * @param getter the getter for the value
   * @param setter the setter on the mutable buffer type
   */
  def /-?[T : XmlFormatting](name: ExpandedName)(getter: C => Option[T])(setter: (Buffer,Option[T]) => Unit) = new OptionalChildDeclaration[T](name, implicitly[XmlFormatting[T]], getter, setter)

  /**
   * The factory receives the element name, so the formatting it builds can depend on it.
   */
  def /-?[T](name: ExpandedName, formattingFactory: XmlFormattingFactory[T])(getter: C => Option[T])(setter: (Buffer,Option[T]) => Unit) = new OptionalChildDeclaration[T](name, formattingFactory.newXmlFormatting(name), getter, setter)

  /**
   * Get a declaration of an optional XML child which contains values of a complex type T that has its own [[ElementDeclaration]]
   * @param getter the getter for the value
   * @param setter the setter on the mutable buffer type
   */
  def /-?[T : ElementDeclaration](getter: C => Option[T])(setter: (Buffer,Option[T]) => Unit) = {
    // The element name comes from the child's own declaration, so it cannot be chosen at the point
    // of use.
    val declaration = implicitly[ElementDeclaration[T]]
    new OptionalChildDeclaration[T](declaration.name, new GenericXmlFormatting[T], getter, setter)
  }

  /**
   * Get a declaration of a mandatory XML child element which contains values of type T
   * @param name the fully-qualified name of the element in XML
   * @param getter the getter for the value
   * @param setter the setter on the mutable buffer type
   */
  def /-![T : XmlFormatting](name: ExpandedName)(getter: C => T)(setter: (Buffer,T) => Unit) = new MandatoryChildDeclaration[T](name, false, false, implicitly[XmlFormatting[T]], getter, setter)

  /**
   * Get a declaration of a mandatory XML child element which contains values of a complex type T that has its own [[ElementDeclaration]]
   * @param getter the getter for the value
   * @param setter the setter on the mutable buffer type
   */
  def /-![T : ElementDeclaration](getter: C => T)(setter: (Buffer,T) => Unit) = {
    val declaration = implicitly[ElementDeclaration[T]]
    new MandatoryChildDeclaration[T](declaration.name, false, false, new GenericXmlFormatting[T], getter, setter)
  }

  /**
   * Get a declaration of a repeated#, XML child element which contains values of type T
   * This version avoids object allocation by returning an iterator.
   * @param name the fully-qualified name of the element in XML
   * @param getter the getter for the value - returns an iterator to avoid allocation of collection objects
   * @param setter the setter on the mutable buffer type - gets called repeatedly to insert items into buffer
   */
  def /-*#[T : XmlFormatting](name: ExpandedName)(getter: C => Iterator[T])(setter: (Buffer, T) => Unit) = new IteratingRepeatedChildDeclaration[T](name, implicitly[XmlFormatting[T]], getter, setter)
  def /-*#[T : XmlFormatting](name: ExpandedName, formattingFactory: XmlFormattingFactory[T])(getter: C => Iterator[T])(setter: (Buffer, T) => Unit) = new IteratingRepeatedChildDeclaration[T](name, formattingFactory.newXmlFormatting(name), getter, setter)
  /**
   * Get a declaration of a repeated#, XML child element which contains values of a complex type T that has its own [[ElementDeclaration]].
   * The child must have a mandatory XML name derived from the ElementDeclaration of the child. This is normal.
   * This version avoids object allocation by returning an iterator.
   * @param getter the getter for the value - returns an iterator to avoid allocation of collection objects
   * @param setter the setter on the mutable buffer type - gets called repeatedly to insert items into buffer
   */
  def /-*#[T : ElementDeclaration](getter: C => Iterator[T])(setter: (Buffer,T) => Unit) = {
    val declaration = implicitly[ElementDeclaration[T]]
    new IteratingRepeatedChildDeclaration[T](declaration.name, new GenericXmlFormatting[T], getter, setter)
  }
  /*
   * Get a declaration of a repeated, XML child element which contains values of type T
   * @param name the fully-qualified name of the element in XML
   * @param getter the getter for the value - returns a Seq to insert multiple child elements into XML
   * @param setter the setter on the mutable buffer type - gets called repeatedly to insert items into buffer
   */
  def /-*[T : XmlFormatting](name: ExpandedName)(getter: C => Seq[T])(setter: (Buffer, T) => Unit) = new RepeatedChildDeclaration[T](name, implicitly[XmlFormatting[T]], getter, setter)
  def /-*[T](name: ExpandedName, formattingFactory: XmlFormattingFactory[T])(getter: C => Seq[T])(setter: (Buffer,T) => Unit) = new RepeatedChildDeclaration[T](name, formattingFactory.newXmlFormatting(name), getter, setter)
  /**
   * Get a declaration of a repeated, XML child element which contains values of a complex type T that has its own [[ElementDeclaration]].
   * The child must have a mandatory XML name derived from the ElementDeclaration of the child. This is normal.
   * @param getter the getter for the value - returns a Seq to insert multiple child elements into XML
   * @param setter the setter on the mutable buffer type - gets called repeatedly to insert items into buffer
   */
  def /-*[T : ElementDeclaration](getter: C => Seq[T])(setter: (Buffer,T) => Unit) = {
    val declaration = implicitly[ElementDeclaration[T]]
    new RepeatedChildDeclaration[T](declaration.name, new GenericXmlFormatting[T], getter, setter)
  }
  
  /**
   * Get a declaration of a repeated element which contains only literal text.
   * @param name the fully-qualified name of the element in XML
   * @param getter the getter for the value - returns a Seq to insert multiple child elements into XML
   * @param setter the setter on the mutable buffer type - gets called repeatedly to insert items into buffer
   */
  def text_*(name: ExpandedName)(getter: C => Seq[String])(setter: (Buffer, String) => Unit) = new RepeatedTextDeclaration(name, getter, setter)

  /**
   * Get a declaration a mandatory element child which contains only literal text, and store it as a String on the buffer object. 
   * @param name the fully-qualified name of the element in XML
   * @param getter the getter for the value
   * @param setter the setter on the mutable buffer type
   */
  def text_!(name: ExpandedName)(getter: C => String)(setter: (Buffer,String) => Unit) = new MandatoryTextDeclaration(name, getter, setter)

  /**
   * Get a declaration an optional element child which contains only literal text, and store an optional parsed version of the text on the buffer object. 
   * @param name the fully-qualified name of the element in XML
   * @param getter the getter for the value
   * @param setter the setter on the mutable buffer type
   */
  def text_?[A : Formatter](name: ExpandedName)(getter: C => Option[A])(setter: (Buffer,Option[A]) => Unit) = new OptionalTextDeclaration[A](name, getter, setter)

  /**
   * Get a declaration of a mandatory XML child element which contains qualified names
   * @param name the name of the child element which holds the qualnme data
   * @param getter the getter for the value
   * @param setter the setter on the mutable buffer type
   */
  def qname_!(name: ExpandedName)(getter: C => ExpandedName)(setter: (Buffer,ExpandedName) => Unit) = new MandatoryQNameChildDeclaration(name, getter, setter)

  /**
   * Get a declaration of a repeated, XML child element which contains qualified names
   * @param name the name of the child element which holds the qualnme data
   * @param getter the getter for the value - returns a Seq to insert multiple child elements into XML
   * @param setter the setter on the mutable buffer type - gets called repeatedly to insert items into buffer
   */
  def qname_*(name: ExpandedName)(getter: C => Seq[ExpandedName])(setter: (Buffer,ExpandedName) => Unit) = new RepeatedQNameChildDeclaration(name, getter, setter)

  /**
   * Get a declaration of an optional XML attribute
   * @param name the name of the attribute
   * @param getter the getter for the value
   * @param setter the setter on the mutable buffer type
   */
  def @?[T : Formatter](name: ExpandedName)(getter: C => Option[T])(setter: (Buffer,Option[T]) => Unit) = new OptionalAttributeDeclaration[T](name, getter, setter, implicitly[Formatter[T]])
  /**
   * Get a declaration of a mandatory XML attribute
   * @param name the name of the attribute
   * @param getter the getter for the value
   * @param setter the setter on the mutable buffer type
   */
  def @![T : Formatter](name: ExpandedName)(getter: C => T)(setter: (Buffer,T) => Unit) = new MandatoryAttributeDeclaration[T](name, getter, setter, implicitly[Formatter[T]])

  /**
   * Get a declaration of an XML attribute with a default value - note that this is NOT that same as optional.
   *  @param name the name of the attribute
   * @param default the default value, which is written as no attribute
   * @param getter the getter for the value
   * @param setter the setter on the mutable buffer type
   */
  def @?[T : Formatter](name: ExpandedName, default: T)(getter: C => T)(setter: (Buffer,T) => Unit) = new DefaultedAttributeDeclaration[T](name, default, getter, setter, implicitly[Formatter[T]])

  /**
   * Get a declaration of an optional QName-valued XML attribute
   * @param name the name of the attribute
   * @param getter the getter for the value
   * @param setter the setter on the mutable buffer type
   */
  def @:?(name: ExpandedName)(getter: C => Option[ExpandedName])(setter: (Buffer,Option[ExpandedName]) => Unit) = new OptionalQNameAttributeDeclaration(name, getter, setter)
  /**
   * Get a declaration of a mandatory QName-valued XML attribute
   * @param name the name of the attribute
   * @param getter the getter for the value
   * @param setter the setter on the mutable buffer type
   */
  def @:!(name: ExpandedName)(getter: C => ExpandedName)(setter: (Buffer,ExpandedName) => Unit) = new MandatoryQNameAttributeDeclaration(name, getter, setter)



  def attributes: Seq[AttributeDeclaration]
  
  /**
   * The XML children are written in this order.
   */
  def children: List[ChildDeclaration]

  /**
   * The children of this element in a list, as they were declared.
   */
  lazy val childrenList: List[ChildDeclaration] = children.map(identity)(breakOut)

  /**
   * The children of this element in a vector, as they were declared.
   */
  lazy val childrenVector: Vector[ChildDeclaration] = children.map(identity)(breakOut)

  /**
   * This collects both OptionalAttributeDeclaration and DefaultedAttributeDeclaration.
   */
  lazy val optionalAttributes: Vector[OptionalOrDefaultedAttributeDeclaration[_]] = attributes.collect { case a: OptionalOrDefaultedAttributeDeclaration[_] => a }(breakOut)

  lazy val mandatoryAttributes: Vector[MandatoryAttributeDeclaration[_]] = attributes.collect { case a: MandatoryAttributeDeclaration[_] => a }(breakOut)

  /**
   * Optional and defaulted attributes come first, then mandatory ones. QName-valued attributes are
   * left out because they have no Formatter and are kept in their own vectors.
   */
  lazy val simpleAttributes: Vector[AttributeDeclaration]= Vector.empty ++ optionalAttributes ++ mandatoryAttributes

  lazy val mandatoryQNameAttributes: Vector[MandatoryQNameAttributeDeclaration] = attributes.collect { case a: MandatoryQNameAttributeDeclaration => a }(breakOut)

  lazy val optionalQNameAttributes: Vector[OptionalQNameAttributeDeclaration] = attributes.collect { case a: OptionalQNameAttributeDeclaration => a }(breakOut)

  /**
   * Attributes are grouped by name and each group must hold exactly one declaration. Two
   * attributes declared with the same name fail with a MatchError when that name is looked up.
   * Because mapValues gives a view, the match runs again on every lookup.
   */
  lazy val attributeByExpandedName = attributes.groupBy { _.name } mapValues { case Seq(decl) => decl }

  sealed abstract class AttributeDeclaration {
    def name: ExpandedName
  }
  
  sealed abstract class AbstractAttributeDeclaration[T] extends AttributeDeclaration {
    def name: ExpandedName
    def formatter: Formatter[T]

    def setInBuffer(buffer: Buffer, value: T): Unit
    def setStringInBuffer(buffer: Buffer, string: String): Unit = {
      // A None from fromString becomes an UnknownFormatConversionException that names the
      // offending text, so parse errors surface while the buffer is being filled.
      val value = formatter.fromString(string).getOrElse(throw new UnknownFormatConversionException("Can't convert " + string + "."))
      setInBuffer(buffer, value)
    }
  }
  
  sealed abstract class ChildDeclaration {
    def name: ExpandedName
    def setInBuffer(buffer: Buffer, parser: XmlPullParser): Unit
    def isOptional: Boolean
    def isRepeated: Boolean
    def write(data: C, serializer: XmlSerializer): Unit
  }
  
  sealed abstract class AbstractChildDeclaration[T] extends ChildDeclaration {
    def xmlFormatting: XmlFormatting[T]
  }
  
  class OptionalChildDeclaration[T](val name: ExpandedName, val xmlFormatting: XmlFormatting[T], getter: C => Option[T], setter: (Buffer,Option[T]) => Unit)
      extends AbstractChildDeclaration[T] {
    
    val isOptional = true
    val isRepeated = false

    /**
     * The setter only ever receives Some here. A None for an absent element has to come from the
     * buffer's starting state.
     */
    def setInBuffer(buffer: Buffer, parser: XmlPullParser): Unit = setter(buffer, Some(xmlFormatting.read(parser)))

    /**
     * A None from the getter writes no element.
     */
    def write(data: C, serializer: XmlSerializer) = getter(data).foreach { case childData => xmlFormatting.write(serializer, childData) }
  }

  /**
   * The flags are constructor parameters, but every factory in this class passes false for both.
   */
  class MandatoryChildDeclaration[T](val name: ExpandedName, val isOptional: Boolean, val isRepeated: Boolean, val xmlFormatting: XmlFormatting[T], getter: C => T, setter: (Buffer,T) => Unit)
      extends AbstractChildDeclaration[T] {
    
    def setInBuffer(buffer: Buffer, parser: XmlPullParser): Unit = setter(buffer, xmlFormatting.read(parser))

    def write(data: C, serializer: XmlSerializer) = xmlFormatting.write(serializer, getter(data))
  }

  /** Repeated child whose getter returns an iterator, so no collection is needed when writing. */
  class IteratingRepeatedChildDeclaration[T](val name: ExpandedName, val xmlFormatting: XmlFormatting[T], getter: C => Iterator[T], setter: (Buffer,T) => Unit)
      extends AbstractChildDeclaration[T] {
    
    /**
     * Repeated children count as optional, so zero occurrences are valid.
     */
    def isRepeated = true
    def isOptional = true

    /**
     * The setter runs once per element read, so the buffer has to accumulate items rather than
     * replace them.
     */
    def setInBuffer(buffer: Buffer, parser: XmlPullParser): Unit = setter(buffer, xmlFormatting.read(parser))

    /**
     * The getter is called once per write and its iterator is used up. It must return a fresh
     * iterator on every call, or a second write of the same data emits no elements.
     */
    def write(data: C, serializer: XmlSerializer): Unit = {
      val it = getter(data)
      while (it.hasNext) {
        xmlFormatting.write(serializer, it.next)
      }
    }
  }

  /** Repeated child whose getter returns a Seq; iterates it through `IteratingRepeatedChildDeclaration`. */
  class RepeatedChildDeclaration[T](name: ExpandedName, xmlFormatting: XmlFormatting[T], getter: C => Seq[T], setter: (Buffer,T) => Unit)
      extends IteratingRepeatedChildDeclaration[T](name, xmlFormatting, c => getter(c).iterator, setter)
  
  /**
   * The string formatting is built for this element name, so each item is written as its own
   * element with that name.
   */
  class RepeatedTextDeclaration(name: ExpandedName, getter: C => Seq[String], setter: (Buffer, String) => Unit)
    extends IteratingRepeatedChildDeclaration[String](name, new XmlStringFormatting(name), c => getter(c).iterator, setter)
  
  /**
   * XmlStringFormatting always moves plain text, and the Formatter converts it to and from A on
   * each side.
   */
  class OptionalTextDeclaration[A : Formatter](val name: ExpandedName, getter: C => Option[A], setter: (Buffer,Option[A]) => Unit)
      extends AbstractChildDeclaration[String] {

    val xmlFormatting = new XmlStringFormatting(name)

    def isRepeated = false
    def isOptional = true
    
    def setInBuffer(buffer: Buffer, parser: XmlPullParser): Unit = {
      val string = xmlFormatting.read(parser)
      // Text the Formatter cannot parse throws instead of being stored as None. None only ever
      // comes from the element being absent.
      val value = implicitly[Formatter[A]].fromString(string).getOrElse(throw new UnknownFormatConversionException("Can't convert " + string + "."))
      setter(buffer, Some(value))
    }

    def write(data: C, serializer: XmlSerializer) {
      val childData = getter(data)
      childData.foreach{ element =>
        // Nothing is written when the getter returns None.
        val string = implicitly[Formatter[A]].toString(element)
        xmlFormatting.write(serializer, string)
      }
    }
  }
  
  class MandatoryTextDeclaration(val name: ExpandedName, getter: C => String, setter: (Buffer,String) => Unit)
    extends AbstractChildDeclaration[String] {

    val xmlFormatting = new XmlStringFormatting(name)
    
    def isRepeated = false
    def isOptional = false
    
    def setInBuffer(buffer: Buffer, parser: XmlPullParser): Unit = {
      val string = xmlFormatting.read(parser)
      setter(buffer,string)
    }

    def write(data: C, serializer: XmlSerializer) = {
      val childData = getter(data)
      xmlFormatting.write(serializer, childData)
    }
  }
  
  class MandatoryQNameChildDeclaration(val name: ExpandedName, getter: C => ExpandedName, setter: (Buffer,ExpandedName) => Unit)
      extends AbstractChildDeclaration[ExpandedName] {
      
    val xmlFormatting = new XmlQNameFormatting(name)
    
    def isRepeated = false
    def isOptional = false
    
    def setInBuffer(buffer: Buffer, parser: XmlPullParser): Unit = {
      val string = xmlFormatting.read(parser)
      setter(buffer,string)
    }

    def write(data: C, serializer: XmlSerializer) = {
      val qnameData = getter(data)
      xmlFormatting.write(serializer, qnameData)
    }
  }
  
  class RepeatedQNameChildDeclaration(val name: ExpandedName, getter: C => Seq[ExpandedName], setter: (Buffer,ExpandedName) => Unit)
    extends AbstractChildDeclaration[ExpandedName] {
    
    val xmlFormatting = new XmlQNameFormatting(name)
    
    /**
     * Each name in the Seq is written as its own element, and an empty Seq is valid.
     */
    def isRepeated = true
    def isOptional = true
    
    def setInBuffer(buffer: Buffer, parser: XmlPullParser): Unit = {
      val string = xmlFormatting.read(parser)
      setter(buffer,string)
    }

    def write(data: C, serializer: XmlSerializer) = {
      val childData = getter(data)
      childData.foreach(xmlFormatting.write(serializer, _))
    }
  }
  
  /**
   * This is not an AbstractAttributeDeclaration, so it has no formatter and no setStringInBuffer.
   * It is reached only through mandatoryQNameAttributes.
   */
  case class MandatoryQNameAttributeDeclaration(name: ExpandedName, getter: C => ExpandedName, setter: (Buffer,ExpandedName) => Unit)
    extends AttributeDeclaration
  
  /**
   * Like the mandatory QName attribute, it is reached only through optionalQNameAttributes.
   */
  case class OptionalQNameAttributeDeclaration(name: ExpandedName, getter: C => Option[ExpandedName], setter: (Buffer,Option[ExpandedName]) => Unit)
      extends AttributeDeclaration
  
  case class MandatoryAttributeDeclaration[T](name: ExpandedName, getter: C => T, setter: (Buffer,T) => Unit, formatter: Formatter[T])
      extends AbstractAttributeDeclaration[T] {
    /**
     * Always yields a string, because a mandatory attribute is always written.
     */
    def stringOf(data: C) = formatter.toString(getter(data))
    
    def setInBuffer(buffer: Buffer, value: T): Unit = setter(buffer, value)
  }
  
  /**
   * Groups the attribute kinds that may be missing from the XML. A None from stringOptionOf means
   * the attribute is not written.
   */
  sealed abstract class OptionalOrDefaultedAttributeDeclaration[T] extends AbstractAttributeDeclaration[T] {
    def stringOptionOf(data: C): Option[String]
    
    def setInBuffer(buffer: Buffer, value: T): Unit
  }

  case class OptionalAttributeDeclaration[T](name: ExpandedName, getter: C => Option[T], setter: (Buffer,Option[T]) => Unit, formatter: Formatter[T])
      extends OptionalOrDefaultedAttributeDeclaration[T] {
    @inline final def stringOptionOf(data: C) = getter(data).map{ formatter.toString(_) }
    
    /**
     * An absent attribute never reaches this setter, so the buffer's starting value must already
     * be None.
     */
    def setInBuffer(buffer: Buffer, value: T): Unit = setter(buffer, Some(value))
  }
  
  case class DefaultedAttributeDeclaration[T](name: ExpandedName, default: T, getter: C => T, setter: (Buffer,T) => Unit, formatter: Formatter[T])
      extends OptionalOrDefaultedAttributeDeclaration[T] {
    @inline final def stringOptionOf(data: C) = {
      val value = getter(data)
      // A value equal to the default by == is written as no attribute at all. With default 0, a
      // value of 0 gives None and a value of 5 gives Some of the formatted 5. Reading never calls
      // the setter with the default, so the buffer must start at the default for an omitted
      // attribute to round-trip.
      if (value == default) None else Some(formatter.toString(value))
    }
    
    def setInBuffer(buffer: Buffer, value: T): Unit = setter(buffer, value)
  }
}
