/*
 * Maps each kind of item definition to an ItemActorFactory that builds Props for its actor.
 * Variable definitions get a DefaultVariableActor, and mutable and immutable domain definitions
 * get their own domain actors. Every provider passes the canonicalized path, and the domain
 * providers also pass the definition's pattern type.
 */
package com.renvaro.controller.common.informationmodel.factory

import com.renvaro.controller.common.informationmodel.implementation.{ImmutableDomainActor, MutableDomainActor, DefaultVariableActor}
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.structure.definition.mutable.{DomainDefinition => MutableDomainDefinition}
import akka.pattern.ask
import scala.concurrent.duration._
import com.renvaro.controller.common.informationmodel.structure.definition.immutable.DomainDefinition
import com.renvaro.controller.common.informationmodel.structure.definition.VariableDefinition
import scala.concurrent.ExecutionContext.Implicits.global
import ItemActorFactoryProvider._
import akka.actor.Props

trait ItemActorFactoryProvider[A] {

  def apply(definition: A): ItemActorFactory
}

object ItemActorFactoryProvider{

  /**
   * Found implicitly wherever a VariableDefinition needs a provider. A fresh, field-less instance
   * is created on each lookup.
   */
  implicit def variableActorFactoryProvider[A]: VariableActorFactoryProvider[A] = VariableActorFactoryProvider[A]()

  case class VariableActorFactoryProvider[A]() extends SimpleItemActorFactoryProvider[VariableDefinition[A]] {

    /**
     * The path is canonicalized before it reaches the actor, whatever form the caller passed.
     */
    override def makeProps(definition: VariableDefinition[A], path: Path) = {
      Props(new DefaultVariableActor(definition, path.canonicalized))
    }
  }


  case object MutableDomainActorFactoryProvider extends SimpleItemActorFactoryProvider[MutableDomainDefinition]{
    //if definition is MutableDomain definition then so the patternType

    override def makeProps(definition: MutableDomainDefinition, path: Path) = Props(new MutableDomainActor(definition, path.canonicalized, definition.patternType))
  }
  /**
   * This provider is not implicit, so callers such as the inward definition builder must pass it
   * explicitly.
   */
  case object ImmutableDomainActorFactoryProvider extends SimpleItemActorFactoryProvider[DomainDefinition]{

    override def makeProps(definition: DomainDefinition, path: Path) = Props(new ImmutableDomainActor(definition, path.canonicalized, definition.patternType))
  }

}
