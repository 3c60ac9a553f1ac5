/*
 * Models a request for item properties as an immutable value in which every field has a default.
 */
package com.renvaro.opcxmlda.messages

import com.renvaro.controller.utils.xml.ExpandedName

/**
 * Boolean flags default to false, and the item and property-name lists default to empty sequences.
 */
case class GetProperties(localeID: Option[String] = None, clientRequestHandle: Option[String] = None, itemPath: Option[String] = None,
                         returnAllProperties: Boolean = false, returnPropertyValues: Boolean = false, returnErrorText: Boolean = false,
                         itemIDs: Seq[ItemIdentifier] = Seq.empty, propertyNames: Seq[ExpandedName] = Seq.empty) extends RequestBase with ItemPropertyRetrievalOptions with Message
