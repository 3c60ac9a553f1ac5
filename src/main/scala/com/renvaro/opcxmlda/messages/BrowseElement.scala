/*
 * Immutable value for one browsed node: its names, properties, and item and children flags.
 */
package com.renvaro
package opcxmlda
package messages

case class BrowseElement(
  properties: Seq[ItemProperty[Any]] = Seq.empty,
  name: Option[String] = None,
  itemPath: Option[String] = None,
  itemName: Option[String] = None,
  isItem: Boolean,
  hasChildren: Boolean)
