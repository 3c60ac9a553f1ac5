/*
 * Declares the XML schema types for the "ai" namespace: it replaces the inherited dateTime and
 * duration types with "ai"-namespaced ones, and adds a path type and an array-of-path type.
 */
package com.renvaro.controller.utils.xml.format

import org.joda.time.DateTime
import org.joda.time.Duration
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.utils.xml.XmlNamespace
import com.renvaro.controller.utils.formatter.Formatter._

object AiXmlSchemaTypes extends XmlArraySchemaTypes(new XmlNamespace("http://www.renvaro.de/xml/common", "ai")) {

  override implicit val DateTimeSchemaType = new BasicXmlSchemaSimpleType[DateTime](nameSpace, "dateTime")(_.isInstanceOf[DateTime])(_.asInstanceOf[DateTime])
  /**
   * Durations are converted to and from text with DurationFormatter, which comes from the
   * Formatter import.
   */
  override implicit val DurationSchemaType = new BasicXmlSchemaSimpleType[Duration](nameSpace, "duration")(_.isInstanceOf[Duration])(_.asInstanceOf[Duration])(DurationFormatter)

  implicit val PathSchemaType = new BasicXmlSchemaSimpleType[Path](nameSpace, "path")(_.isInstanceOf[Path])(_.asInstanceOf[Path])(Path.Formatter)
  implicit val ArrayOfPathSchemaType = new BasicXmlSchemaArrayType[Path](nameSpace *:* "ArrayOfPath") {
    // Each item of an ArrayOfPath is matched as an ai:path child element.
    override lazy val elementName = nameSpace *:* "path"
  }

  /**
   * Appends PathSchemaType after the inherited entries.
   */
  override def allUnique = super.allUnique :+ PathSchemaType
}
