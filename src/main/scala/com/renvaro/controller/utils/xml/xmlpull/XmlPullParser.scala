/*
 * Wraps a Java XmlPull parser, forwarding every interface method to the wrapped instance unchanged
 * and adding Scala-friendly helpers on top. The helpers turn event codes into event objects, null
 * or empty namespaces into Option, attributes into an indexed sequence, and prefixed names into
 * expanded names resolved against the parser's current namespace bindings. Helpers that read
 * attributes first check that the parser is on a start tag. The companion's implicit conversion
 * lets a plain Java parser be used wherever this wrapper is expected.
 */
package com.renvaro.controller.utils.xml.xmlpull

import java.io.{InputStream, Reader}
import com.renvaro.controller.utils.xml.ExpandedName
import org.xmlpull.v1.{XmlPullParser => JXmlPullParser}
import org.xmlpull.v1.XmlPullParser._

/**
 * Thin wrapper around a org.xmlpull.v1.XmlPullParser stream.
 */
class XmlPullParser(val self : JXmlPullParser) extends JXmlPullParser with Proxy {

  import XmlPullParser._

  def defineEntityReplacementText(entityName: String, replacementText: String) {
    self.defineEntityReplacementText(entityName, replacementText)
  }

  def getAttributeCount(): Int = self.getAttributeCount

  def getAttributeName(index: Int): String = self.getAttributeName(index)

  def getAttributeNamespace(index: Int): String = self.getAttributeNamespace(index)

  def getAttributePrefix(index: Int): String = self.getAttributePrefix(index)

  def getAttributeType(index: Int): String = self.getAttributeType(index)

  def getAttributeValue(index: Int): String = self.getAttributeValue(index)

  def getAttributeValue(namespace: String, name: String): String = self.getAttributeValue(namespace, name)

  def getColumnNumber(): Int = self.getColumnNumber

  def getDepth(): Int = self.getDepth

  def getEventType(): Int = self.getEventType

  def getFeature(name: String): Boolean = self.getFeature(name)

  def getInputEncoding(): String = self.getInputEncoding

  def getLineNumber(): Int = self.getLineNumber

  def getName(): String = self.getName

  def getNamespace(): String = self.getNamespace()

  def getNamespace(prefix: String): String = self.getNamespace(prefix)

  def getNamespaceCount(depth: Int): Int = self.getNamespaceCount(depth)

  def getNamespacePrefix(pos: Int): String = self.getNamespacePrefix(pos)

  def getNamespaceUri(pos: Int): String = self.getNamespaceUri(pos)

  def getPositionDescription(): String = self.getPositionDescription

  def getPrefix(): String = self.getPrefix

  def getProperty(name: String): AnyRef = self.getProperty(name)

  def getText(): String = self.getText

  def getTextCharacters(holderForStartAndLength: Array[Int]): Array[Char] =
    self.getTextCharacters(holderForStartAndLength)

  def isAttributeDefault(index: Int): Boolean = self.isAttributeDefault(index)

  def isEmptyElementTag(): Boolean = self.isEmptyElementTag

  def isWhitespace(): Boolean = self.isWhitespace

  def next(): Int = self.next()

  def nextTag(): Int = self.nextTag()

  def nextText(): String = self.nextText()

  def nextToken(): Int = self.nextToken()

  def require(`type`: Int, namespace: String, name: String) {
    self.require(`type`, namespace, name)
  }

  def setFeature(name: String, state: Boolean) {
    self.setFeature(name, state)
  }

  def setInput(inputStream: InputStream, encoding: String) {
    self.setInput(inputStream, encoding)
  }

  def setInput(in: Reader) {
    self.setInput(in)
  }

  def setProperty(name: String, value: Any) {
    self.setProperty(name, value)
  }

  /**
   * The start-tag and index checks run once, when the object is built. Each field is then re-read
   * from the parser on every access, so reading it after the parser moves on gives data for the
   * new position. Predef is named explicitly because this class's own require overloads hide the
   * Predef one.
   */
  def getAttribute(pos: Int) : Attribute =
    new Attribute {
      require(START_TAG, null, null)
      Predef.require(0 <= pos && pos < getAttributeCount())

      def localName = getAttributeName(pos)
      def namespace = getAttributeNamespace(pos)
      def value = getAttributeValue(pos)
      def prefix = getAttributePrefix(pos)
      def attributeType = getAttributeType(pos)
      def isDefault = isAttributeDefault(pos)
    }

  /**
   * An absent URI is passed as the empty string, so the lookup is for an attribute in no
   * namespace.
   */
  def getAttributeValue(expandedName: ExpandedName) : String =
    getAttributeValue(
      expandedName.uri.getOrElse(""),
      expandedName.localName)

  /**
   * Holds no copy of the attributes: length and elements are read from the parser on each call,
   * and every element goes through getAttribute's checks.
   */
  private object Attributes extends IndexedSeq[Attribute] {
    def apply(idx : Int) : Attribute = getAttribute(idx)

    def length: Int = getAttributeCount()
  }

  /**
   * The same live sequence is returned every time, so its contents follow the parser rather than
   * the tag it was taken at.
   */
  def getAttributes(): IndexedSeq[Attribute] = {
    require(START_TAG, null, null)
    Attributes
  }

  def getDefaultNamespace() : String = getNamespace(null)

  def getNamespaceOption(): Option[String] = namespaceToOption(getNamespace())

  def getAttributeNamespaceOption(pos: Int) : Option[String] =
    namespaceToOption(getAttributeNamespace(pos))


  def getExpandedName() : ExpandedName = ExpandedName(getNamespaceOption(), getName())

  /**
   * next() reports only high-level events, so the result is typed more narrowly than in
   * nextTokenEvent, which can also see comments and other lower-level tokens.
   */
  def nextEvent() : XmlPullHighlevelEvent = XmlPullEvent(next(), classOf[XmlPullHighlevelEvent])

  def nextTokenEvent() : XmlPullEvent = XmlPullEvent(nextToken())

  def getEvent() : XmlPullStateEvent = XmlPullEvent(getEventType(), classOf[XmlPullStateEvent])

  /**
   * An absent URI becomes the empty string, which demands no namespace. The one-argument overload
   * passes null instead, so neither name nor namespace is checked.
   */
  def require(state : XmlPullStateEvent, expandedName : ExpandedName) : Unit =
    require(state.eventType: Int, expandedName.uri.getOrElse("") : String, expandedName.localName)

  def require(state : XmlPullStateEvent) : Unit = require(state.eventType : Int, null, null)

  /**
   * For example, "xs:int" gives prefix "xs" and local part "int", and the namespace is looked up
   * for that prefix. An unbound prefix yields None. "a:b:c" splits at the first colon into "a" and
   * "b:c". Text without a colon takes the default namespace.
   */
  def qNameToExpandedName(qName : String) : ExpandedName = {
    val trimmed = qName.trim
    trimmed match {
      case QNamePattern(prefix, localPart) =>
        ExpandedName(Option(getNamespace(prefix)), localPart)
      case _ =>
        ExpandedName(Option(getDefaultNamespace()), trimmed)
    }
  }
}

object XmlPullParser {
  implicit def apply(wrapped : JXmlPullParser): XmlPullParser =
    new XmlPullParser(wrapped)

  /**
   * Null and "" both become None. Any other value, such as "ns1", becomes Some("ns1").
   */
  def namespaceToOption(namespace : String) : Option[String] =
    Option(namespace).filter(_.nonEmpty)

  /**
   * The extractor must match the whole string, so any name containing a colon matches.
   */
  val QNamePattern = """([^:]*):(.*)""".r
}
