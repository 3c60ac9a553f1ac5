/*
 * Wraps an xmlpull serializer, forwarding every XmlPull method to self, and adds overloads that
 * take ExpandedName. The wrapper holds a default namespace that binds only once, and a flag that
 * drops that namespace from tags and attributes. The companion converts raw serializers implicitly
 * and makes new ones from a lazy factory.
 */
package com.renvaro.controller.utils.xml.xmlpull

import scala.language.implicitConversions

import com.renvaro.controller.utils.xml.{ExpandedName,
                                        XmlNamespace}
import org.xmlpull.v1.XmlPullParserFactory

import java.io.{OutputStream, Writer}

/**
 * Proxy makes equals, hashCode and toString defer to the wrapped serializer.
 */
class XmlSerializer (val self : org.xmlpull.v1.XmlSerializer) 
                    extends org.xmlpull.v1.XmlSerializer 
                    with Proxy
{
  def setFeature(name: String, state: Boolean) = 
    self.setFeature(name, state)

  def getFeature(name: String) = 
    self.getFeature(name)

  def setProperty(name: String, value: Any) = 
    self.setProperty(name, value)
  
  def getProperty(name: String) = 
    self.getProperty(name)
  
  def setOutput(os: OutputStream, encoding: String) =
    self.setOutput(os, encoding)
  
  def setOutput(writer: Writer) = 
    self.setOutput(writer)
  
  override def startDocument(encoding: String, standalone: java.lang.Boolean = null) : Unit = 
    self.startDocument(encoding, standalone)

  final def startDocument (encoding: String, standalone: Boolean) : Unit =
    startDocument(encoding, java.lang.Boolean.valueOf(standalone))

  
  def endDocument() = 
    self.endDocument()
  
  def getDepth() = 
    self.getDepth()
  
  def getNamespace() = 
    self.getNamespace()
  
  def getName() = 
    self.getName()
  
  /**
   * Returns this wrapper, not the wrapped serializer's result, so a chain such as
   * startTag(...).text(...) stays on the wrapper.
   */
  def startTag(namespace: String, name: String) = {
    self.startTag(namespace, name)
    this
  }
  
  def attribute(namespace: String, name: String, value: String) = {
    self.attribute(namespace, name, value)
    this
  }

  def endTag(namespace: String, name: String) = {
    self.endTag(namespace, name)
    this
  }

  def text(text: String) = {
    self.text(text)
    this
  }
  
  def text(buf: Array[Char], start: Int, len: Int) = {
    self.text(buf, start, len)
    this
  }

  def cdsect(text: String) = 
    self.cdsect(text)
  
  def entityRef(text: String) = 
    self.entityRef(text)
  
  def processingInstruction(text: String) = 
    self.processingInstruction(text)
  
  def comment(text: String) = 
    self.comment(text)
  
  def docdecl(text: String) = 
    self.docdecl(text)
  
  def ignorableWhitespace(text: String) = 
    self.ignorableWhitespace(text)
  
  def flush() = 
    self.flush()

  private[this] var _omitDefaultNamespacePrefix = false
  def omitDefaultNamespacePrefix_= (omit : Boolean) = 
    _omitDefaultNamespacePrefix = omit

  
  def omitDefaultNamespacePrefix = _omitDefaultNamespacePrefix

  /** None, if no default namespace is defined */
  private[this] var _defaultNamespace : Option[String] = None
  def defaultNamespace = _defaultNamespace
  /**
   * Binding is allowed once, or again with the same URI: urn:a then urn:a passes, but urn:a then
   * urn:b fails the require with an IllegalArgumentException.
   */
  def defaultNamespace_= (defaultNamespace: String) = {
    require (_defaultNamespace == None || 
        _defaultNamespace.exists(_ == defaultNamespace) ,
          "Can bind the default namespace only once")
    _defaultNamespace = Some (defaultNamespace)
  }

  def setPrefix(prefix: String, namespace: String) = {
    // An empty prefix is the default namespace; it is recorded before delegating, so a conflicting
    // rebind throws before the wrapped serializer sees it.
    if(prefix == "") { defaultNamespace_=(namespace) }
    self.setPrefix(prefix, namespace)
  }
  
  def getPrefix(namespace: String, generatePrefix: Boolean) = {
    self.getPrefix(namespace, generatePrefix)
  }

  def setPrefix(namespace: XmlNamespace) : Unit = 
    setPrefix(namespace.defaultPrefix, namespace.uri)

  /**
   * No URI, or the default namespace, gives the bare local name; any other URI asks for a prefix,
   * generating one if unbound, joined by a colon.
   */
  def toQName(name: ExpandedName) : String = {
    name.uri match {
      case None => name.localName
      case Some(uri) if (Some(uri) == defaultNamespace) => 
        name.localName
      case Some(uri) => 
      {
        val prefix = getPrefix(uri, true)
        prefix + ":" + name.localName
      }
    }
  }
  
  /**
   * Writes the same form as toQName but as text content, in three text calls for the prefixed
   * case; the omit flag plays no part here.
   */
  def qName(name: ExpandedName) : Unit = 
    name.uri match {
      case None => 
        text(name.localName)
      case Some(uri) if (Some(uri) == defaultNamespace) => 
        text(name.localName)
      case Some(uri) => 
      {
        val prefix = getPrefix(uri, true)
        text(prefix)
        text(":")
        text(name.localName)
      }
    }

  /**
   * Picks the namespace argument for the wrapped serializer, where null means none: with the flag
   * on and default urn:a, a urn:a name gives null; with it off, urn:a.
   */
  private[this] def omitDefaultNamespacePrefix (expandedName: ExpandedName) : String = 
    if (omitDefaultNamespacePrefix 
      && defaultNamespace.isDefined 
      && expandedName.uri.isDefined
      && defaultNamespace.get == expandedName.uri.get)    null
    else if (expandedName.uri.isDefined)  expandedName.uri.get
    else                                  null
  
  def startTag(expandedName: ExpandedName) : XmlSerializer = 
    startTag( omitDefaultNamespacePrefix(expandedName), expandedName.localName)

  def endTag(expandedName: ExpandedName) : XmlSerializer = 
    endTag ( omitDefaultNamespacePrefix(expandedName), expandedName.localName)

  /**
   * Runs the by-name op between the start and end tags; if op throws, no end tag is written.
   */
  def inTag (expandedName: ExpandedName)(op: => Unit) : XmlSerializer = {
    startTag(expandedName)
    op
    endTag(expandedName)
  }

  def attribute(expandedName: ExpandedName, value: String) : XmlSerializer =
    attribute( omitDefaultNamespacePrefix(expandedName), 
               expandedName.localName, 
               value
             )
}

object XmlSerializer {
  /**
   * Built on the first call to apply() and shared by every serializer made from it.
   */
  private lazy val factory = XmlPullParserFactory.newInstance()

  /**
   * Each conversion creates a new wrapper, so default-namespace and flag settings do not carry
   * over between conversions of the same raw serializer.
   */
  implicit def apply (wrapped: org.xmlpull.v1.XmlSerializer) : XmlSerializer =
    new XmlSerializer(wrapped)

  def apply () : XmlSerializer = apply (factory.newSerializer)
}
