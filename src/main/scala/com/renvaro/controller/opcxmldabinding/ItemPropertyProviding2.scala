/*
 * A type class that chooses, for each item type, how that item's properties are retrieved, plus a
 * helper that runs the chosen retrieval. getProperties asks the implicit provider for an
 * ItemPropertyRetrieval2 bound to the path, item and options. It then returns either every
 * supported property or only the requested names. Implicit providers exist for VariableInfo and
 * DomainInfo. Default covers any ItemInfo but is not implicit, so callers must pass it explicitly.
 */
package com.renvaro.controller.opcxmldabinding

import com.renvaro.controller.common.informationmodel.messages.{DomainInfo, ItemInfo, VariableInfo}
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.opcxmlda.messages.{ItemProperty, ItemPropertyRetrievalOptions}

/**
 * Because A is contravariant, a provider for ItemInfo also serves any subtype. ItemType restates A
 * with variance checks switched off so that it can appear in the return type.
 */
trait ItemPropertyProviding2[-A <: ItemInfo] {
  type ItemType = A @scala.annotation.unchecked.uncheckedVariance

  def retrieval(path: Path, item: ItemType, options: ItemPropertyRetrievalOptions): ItemPropertyRetrieval2[ItemType]
}

object ItemPropertyProviding2 {

  def apply[A <: ItemInfo]
            (retrieval: (Path, A, ItemPropertyRetrievalOptions) => ItemPropertyRetrieval2[A]): ItemPropertyProviding2[A] = {
    // the member below shadows the parameter name
    val f = retrieval
    new ItemPropertyProviding2[A] {
      def retrieval(path: Path, item: ItemType, options: ItemPropertyRetrievalOptions): ItemPropertyRetrieval2[ItemType] =
        f(path, item, options)
    }
  }

  def getProperties[A <: ItemInfo](path: Path, item: A, options: ItemPropertyRetrievalOptions)
                   (implicit provider: ItemPropertyProviding2[A]): Seq[ItemProperty[_]] = {
      val retrieval = provider.retrieval(path, item, options)
      val result =
        // When returnAllProperties is set, options.propertyNames is ignored.
        if(options.returnAllProperties) retrieval.allProperties
        else retrieval.get(options.propertyNames)
      result.toSeq
    }

  implicit val variablePropertyProviding: ItemPropertyProviding2[VariableInfo[_]] =
    apply[VariableInfo[_]]((path, item, options) => new VariableInfoPropertyRetrieval(path, item, options, false))

  implicit val domainPropertyProviding: ItemPropertyProviding2[DomainInfo] =
    apply[DomainInfo]((path, item, options) => new DomainInfoPropertyRetrieval(path, item, options))

  val Default: ItemPropertyProviding2[ItemInfo] =
    apply[ItemInfo]((path, item, options) => new ItemInfoPropertyRetrieval(path, item, options))

}
