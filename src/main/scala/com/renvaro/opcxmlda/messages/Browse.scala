package com.renvaro.opcxmlda.messages

import com.renvaro.controller.utils.xml.ExpandedName

/**
 * OPC XML DA Browse request: lists the children of itemName (the root when absent).
 */
case class Browse(localeID: Option[String] = None, clientRequestHandle: Option[String] = None, itemPath: Option[String] = None,
                  itemName: Option[String] = None, continuationPoint: Option[String] = None, maxElementsReturned: Int = 0,
                  browseFilter: BrowseFilter.Value = BrowseFilter.All, elementNameFilter: Option[String] = None,
                  vendorFilter: Option[String] = None, returnAllProperties: Boolean = false, returnPropertyValues: Boolean = false,
                  returnErrorText: Boolean = false, propertyNames: Seq[ExpandedName] = Seq.empty) extends RequestBase with ItemPropertyRetrievalOptions with Message
