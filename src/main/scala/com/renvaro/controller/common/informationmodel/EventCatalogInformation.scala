package com.renvaro.controller.common.informationmodel

import com.renvaro.controller.common.informationmodel.constants.EventCatalogElements.{EventCatalogElement, EventCatalogIdElement, EventCatalogVersionElement}
import com.renvaro.controller.common.informationmodel.factory.DefinitionsFactory.constant
import com.renvaro.controller.common.informationmodel.factory.ItemActorFactoryProvider.ImmutableDomainActorFactoryProvider
import com.renvaro.controller.common.informationmodel.patterns.EventCatalogPattern
import com.renvaro.controller.common.informationmodel.structure.definition.ChildDefinition
import com.renvaro.controller.common.informationmodel.structure.definition.immutable.DomainDefinition
import com.renvaro.controller.common.informationmodel.variables.ValueType.StringValueType

/**
  * Event Catalog information that is used to identify the event catalog.
  *
  * @param catalogId the event catalog id
  * @param version the event catalog version
  */
final case class EventCatalogInformation(catalogId: String, version: String)

object EventCatalogInformation {

  /**
    * Use this method to get an [[EventCatalogInformation]] definition if it is available
    * or an empty [[Seq]] if it is not available.
    *
    * @param eventCatalogInformation the optional event catalog information
    * @return the event catalog definition, or an empty sequence
    */
  def eventCatalogDefinition(eventCatalogInformation: Option[EventCatalogInformation]): Seq[ChildDefinition] = eventCatalogInformation match {
    // Without catalog information no child is produced, so the result can be appended to a
    // definition's children either way.
    case None =>
      Seq.empty
    case Some(info) =>
      // Exactly one child: a domain under EventCatalogElement holding the id and version as string
      // constants. It is tagged with EventCatalogPattern and built by the immutable domain actor
      // factory provider.
      Seq(
        ChildDefinition(EventCatalogElement, DomainDefinition(
          "Event Catalog Information",
          Seq(
            constant(EventCatalogIdElement,
              info.catalogId,
              "The identifier of the event catalog which SHOULD be used by external components to generate event notifications for this EAI unit"
            )(StringValueType),
            constant(EventCatalogVersionElement, info.version, "The version of the event catalog.")(StringValueType)
          ),
          EventCatalogPattern
        )(ImmutableDomainActorFactoryProvider)))
  }
}
