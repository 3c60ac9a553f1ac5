package com.renvaro.opcxmlda.messages

import com.renvaro.controller.utils.xml.ExpandedName

/**
 * Implementers must supply all three members, including propertyNames, even when
 * returnAllProperties makes them ignored.
 */
trait ItemPropertyRetrievalOptions {
  def returnAllProperties:Boolean //if true, then must get all item properties and must ignore the propertyNames and returnPropertyValues fields
  def returnPropertyValues:Boolean //if false, then must get item property infos only
  def propertyNames:Seq[ExpandedName] //specific list of item properties to be returned
}
