/*
 * Adds one property, the pattern type, to the property retrieval for domain items. It answers that
 * name from the item and passes every other name to the inherited lookup.
 */
package com.renvaro.controller.opcxmldabinding

import com.renvaro.opcxmlda.messages._
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.utils.xml.ExpandedName
import com.renvaro.controller.utils.xml.format.TypedValue
import com.renvaro.controller.common.informationmodel.messages.DomainInfo

final class DomainInfoPropertyRetrieval(path: Path, item:  DomainInfo, options: ItemPropertyRetrievalOptions)
  extends ItemInfoPropertyRetrieval(path, item, options) {

  override val supportedProperties = super.supportedProperties ++
    Map[ExpandedName, Option[String]](
      ItemProperty.PatternType
    )

  override def value(name: ExpandedName): Option[TypedValue[Any]] = {
    name match {
      case ItemProperty.PatternType =>
        // The pattern type is reported as its canonical name, typed as a string in the OPC XML-DA
        // schema.
        Some(TypedValue(item.patternType.canonicalName)(OpcXMLDAXmlSchemaTypeExtension.StringSchemaType))
      case _ =>
        super.value(name)
    }
  }
}
