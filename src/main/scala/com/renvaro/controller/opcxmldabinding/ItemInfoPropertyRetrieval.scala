/*
 * Exposes one property, Description, for a plain ItemInfo, and takes its value from the item's
 * description as a string-typed value. Lookup, filtering by name and error handling come from
 * ItemPropertyRetrieval2.
 */
package com.renvaro.controller.opcxmldabinding

import com.renvaro.controller.common.informationmodel.messages.ItemInfo
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.utils.xml.ExpandedName
import com.renvaro.controller.utils.xml.format.TypedValue
import com.renvaro.opcxmlda.messages.ItemPropertyRetrievalOptions

class ItemInfoPropertyRetrieval(path: Path, item: ItemInfo,
                                options: ItemPropertyRetrievalOptions)
  extends ItemPropertyRetrieval2[ItemInfo](path, item, options) {

  import com.renvaro.opcxmlda.messages.ItemProperty._
  import com.renvaro.opcxmlda.messages.OpcXMLDAXmlSchemaTypeExtension._

  /**
   * The inherited implicit expandedNameToPair turns Description into Description -> None, so the
   * property carries no description text.
   */
  private val supportedPropertiesFixed: Map[ExpandedName, Option[String]] = Map(
    Description
  )
  override def supportedProperties = supportedPropertiesFixed
  override def value(name: ExpandedName): Option[TypedValue[Any]] = name match {
    case Description =>
      Some(TypedValue(item.description)(StringSchemaType))
    // Other names give no value; get in the base class already drops names missing from
    // supportedProperties before this is called.
    case _ => None

  }
}
