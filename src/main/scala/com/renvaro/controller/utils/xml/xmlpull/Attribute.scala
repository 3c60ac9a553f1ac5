package com.renvaro.controller.utils.xml.xmlpull

import XmlPullParser.namespaceToOption
import com.renvaro.controller.utils.xml.ExpandedName

trait Attribute {
  def attributeType: String

  /**
   * In contrast to XmlPullParser the empty namespace is returned as "".
   * This way, similar to prefix, the return value can be used directly in QName and
   * namespaceOption does not have to be used.
   *
   * However, this makes using the Option-based versions of methods more error-prone because you now can't just
   * use the value as namespace argument.
   */
  def namespace: String

  def localName: String

  def value: String

  /**
   * If namespace is the empty string the prefix must be too. You therefor can construct a text representation
   * of a QName by concatenating prefix, ":" and localName. If namespace is the empty string a QName containing
   * a prefix will be incorrect though.
   */
  def prefix: String

  /**
   * Indicates whether the current attribute was not in input but added
   * by the parser from a default value in DTD.
   */
  def isDefault: Boolean

  /**
   * Implementations supply only the string form. Use this form, not namespace, as the argument of
   * Option-based methods.
   */
  def namespaceOption: Option[String] = namespaceToOption(namespace)

  /**
   * Matching on expandedName rather than on prefix plus localName works however a document chooses
   * its prefixes.
   */
  def expandedName = ExpandedName(namespaceOption, localName)
}
