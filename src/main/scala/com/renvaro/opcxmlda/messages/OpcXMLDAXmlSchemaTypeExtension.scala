/*
 * Makes Joda durations and Path values travel as OPC XML-DA string arrays with "string" elements,
 * and maps Path to xsd:string. The type lists are rebuilt so that allUnique leaves out the
 * duration array, while all adds both string-backed arrays and the Path simple type.
 */
package com.renvaro.opcxmlda.messages

import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.opcxmlda.OpcXmlDaNamespaces
import com.renvaro.controller.utils.xml.format.XmlSimpleSchemaTypes.xsd
import com.renvaro.controller.utils.xml.format.{TypedValueFactory,XmlSchemaType,XmlArraySchemaTypes}

object OpcXMLDAXmlSchemaTypeExtension extends XmlArraySchemaTypes(OpcXmlDaNamespaces.opcxmlda,Some(OpcXmlDaNamespaces.opcxmlda))with TypedValueFactory{
  /**
   * Removes the duration array from the parent's unique list by comparing it with the overriding
   * value.
   */
  private[this] lazy val uniqueArrays:Seq[XmlSchemaType[_]]  = super.allUnique.filterNot(_==ArrayOfDurationSchemaType)
  override implicit val ArrayOfDurationSchemaType:BasicXmlSchemaArrayType[org.joda.time.Duration]= new BasicXmlSchemaArrayType[org.joda.time.Duration](nameSpace *:* "ArrayOfString")(DurationSchemaType){
    override lazy val elementName = nameSpace *:* "string"
  }
  implicit val PathSchemaType = new BasicXmlSchemaSimpleType[Path](xsd,"string")(_.isInstanceOf[Path])(_.asInstanceOf[Path])
  /**
   * Path arrays share the ArrayOfString name with duration arrays, so neither is returned by
   * allUnique.
   */
  implicit val ArrayOfPathSchemaType:BasicXmlSchemaArrayType[Path]= new BasicXmlSchemaArrayType[Path](nameSpace *:* "ArrayOfString")(PathSchemaType){
    override lazy val elementName = nameSpace *:* "string"
  }

  /**
   * Here allUnique resolves to the override, so this is uniqueArrays followed by the two
   * string-backed arrays.
   */
  private[this] lazy val arrays:Seq[XmlSchemaType[_]] = allUnique :+ ArrayOfDurationSchemaType :+ ArrayOfPathSchemaType
  override def allUnique: Seq[XmlSchemaType[_]] = uniqueArrays
  override def all: Seq[XmlSchemaType[_]] = arrays :+ PathSchemaType
}
