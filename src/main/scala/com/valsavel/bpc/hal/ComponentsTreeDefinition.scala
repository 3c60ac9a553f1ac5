/*
 * Defines the entry node of the component tree as a component-collection definition whose actor is
 * a HalActor. That actor is built from the model root, the path mappings and the event sink. When
 * the definition is applied to a canonical path, it creates the actor from the factory given at
 * construction. The actor is named after the path's last segment.
 */
package com.valsavel.bpc.hal

import akka.actor.{ActorRef, ActorRefFactory, Props}
import com.renvaro.controller.common.informationmodel.config.InformationmodelConfigComponent
import com.renvaro.controller.common.informationmodel.events.EventSink
import com.renvaro.controller.common.informationmodel.patterns.{ComponentCollection, PatternType}
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.structure.definition.DefinitionWithPatternType
import com.renvaro.controller.common.informationmodel.ui.localization.ItemLocalizationComponent
import com.renvaro.controller.utils.logging.Logger
import com.valsavel.bpc.informationmodel.api.mappings.PathMapping

case class ComponentsTreeDefinition(informationModelRoot: ActorRef, actorRefFactory: ActorRefFactory, mappings: Seq[PathMapping[_ ,_]], eventSink: EventSink)
                                   (implicit informationmodelConfig: InformationmodelConfigComponent#InformationmodelConfig,
                                    localization: ItemLocalizationComponent#ItemLocalization, logger: Logger)
  extends DefinitionWithPatternType
{
  val description: String = "Entry point to the Barcelona components tree."

  def patternType: PatternType = ComponentCollection

  /**
   * The canonical path is not used, so every path gets the same props.
   */
  def makeProps(canonicalPath: Path): Props = HalActor.props(informationModelRoot, mappings, eventSink)

  /**
   * The implicit factory passed by the caller is ignored, and the actor is always created under
   * the actorRefFactory given to the constructor.
   */
  override def apply(canonicalPath: Path)(implicit unused: ActorRefFactory): ActorRef = {
    val props = makeProps(canonicalPath)
    // Actor names must be unique among siblings, so a second apply under the same factory with the
    // same last segment fails.
    actorRefFactory.actorOf(props, canonicalPath.last.toString)
  }

  override def toString() = "All Barcelona Components."
}
