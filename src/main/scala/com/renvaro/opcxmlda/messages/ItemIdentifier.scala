/*
 * A location for an item as an optional path and name, both defaulting to None.
 */
package com.renvaro.opcxmlda.messages

case class ItemIdentifier(
                           itemPath: Option[String] = None,
                           itemName: Option[String] = None
                           )
