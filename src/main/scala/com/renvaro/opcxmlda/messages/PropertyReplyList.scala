/*
 * Groups the properties returned for one item with its optional path, name and result ID.
 */
package com.renvaro.opcxmlda.messages

import com.renvaro.controller.utils.xml.ExpandedName

case class PropertyReplyList(properties: Seq[ItemProperty[Any]] = Seq.empty, itemPath: Option[String] = None, itemName: Option[String] = None, resultID: Option[ExpandedName] = None)
