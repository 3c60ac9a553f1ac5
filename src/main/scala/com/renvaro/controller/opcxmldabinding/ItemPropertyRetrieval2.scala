/*
 * The base for property retrieval for one item type. Subclasses declare the supported names with
 * optional descriptions and compute values. This class builds the ItemProperty results, each
 * tagged with the item's path as itemName. Requested names that are not supported are dropped. A
 * failure while computing a value becomes an error resultID instead of being thrown.
 */
package com.renvaro.controller.opcxmldabinding

import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.utils.xml.ExpandedName
import com.renvaro.controller.utils.xml.format.TypedValue
import com.renvaro.opcxmlda.messages.{ItemProperty, ItemPropertyRetrievalOptions, OPCError}

import scala.collection.Iterable

abstract class ItemPropertyRetrieval2[-A](path: Path, item: A,
                                          val options: ItemPropertyRetrievalOptions) {

  /**
   * Keys are the names this item answers for; each value is the optional description copied into
   * every result for that name.
   */
  def supportedProperties: Map[ExpandedName, Option[String]]

  /**
   * Lets subclasses write bare names inside supportedProperties, each paired with no description.
   */
  implicit def expandedNameToPair(name: ExpandedName): (ExpandedName, Option[String]) = name -> None

  import com.renvaro.opcxmlda.messages.OPCError._

  def value(name: ExpandedName): Option[TypedValue[Any]]

  val url = path.toString

  /**
   * A name absent from supportedProperties gives None. With returnPropertyValues off, only name,
   * description and itemName are filled in. With it on, a thrown exception gives resultID E_FAIL
   * and no value; otherwise the result of value(name), which may be None, is used.
   */
  def get(name: ExpandedName): Option[ItemProperty[_]] = {
    val propertyOption = supportedProperties.get(name)
    propertyOption.map(descriptionOption => {
      def property =
      if(options.returnPropertyValues)
        fetchValue(name).fold(
          error => ItemProperty(value = None,
                    name = name,
                    description = descriptionOption,
                    itemName = Some(url),
                    resultID = Some(error.id)),
          value => ItemProperty(value = value,
                    name = name,
                    description = descriptionOption,
                    itemName = Some(url)))
       else {
        ItemProperty(value = None,
          name = name,
          description = descriptionOption,
          itemName = Some(url),
          resultID = None)

        }

      property

    })

  }

  def get(names: Iterable[ExpandedName]): Iterable[ItemProperty[Any]] = {
    // Keeps the input order and skips unsupported names silently, so asking an ItemInfo for
    // Description and one unsupported name yields one property.
    names.map(get).collect({ case Some(ip) => ip})
  }

  def allProperties: Iterable[ItemProperty[_]] =
    get(supportedProperties.keys)

  private def fetchValue(name: ExpandedName): Either[OPCError, Option[TypedValue[Any]]] =
    try{
      if(supportedProperties.isDefinedAt(name))
        Right(value(name))
      else
        Left(E_INVALIDPID)
    }
    catch {
      // Only subclasses of Exception are caught; other Throwables propagate out of get.
      case e: Exception => Left(E_FAIL)
    }
}
