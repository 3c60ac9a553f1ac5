package com.renvaro.opcxmlda.messages

import com.renvaro.controller.utils.xml.ExpandedName

/**
 * Every field defaults to None, so ReadRequestItem() is valid with nothing set. Case-class
 * equality compares all five fields, including clientItemHandle and maxAge.
 */
case class ReadRequestItem(
                            /** Together with itemName identifies the data item whose value is to be read. */
                            itemPath : Option[String] = None,
                            /** The requested data type of the item value. */
                            reqType : Option[ExpandedName] = None,
                            /** Along with itemPath identifies the data item whose value is to be read. */
                            itemName : Option[String] = None,
                            clientItemHandle : Option[String] = None,
                            maxAge : Option[Int] = None
                            ) {

}
