/*
 * Items for a read request, with optional list-level path, request type and maximum age.
 */
package com.renvaro.opcxmlda.messages

import com.renvaro.controller.utils.xml.ExpandedName

case class ReadRequestItemList(itemPath: Option[String] = None, reqType: Option[ExpandedName] = None, maxAge: Option[Int] = None, items: Seq[ReadRequestItem] = Seq.empty)
