package com.renvaro.controller.common.informationmodel.implementation

import akka.actor.ActorRef
import com.renvaro.controller.common.informationmodel.structure.ChildReference
import scala.collection.mutable

/**
 * Helpers for managing mutable children in special domain objects.
 * It provides only few helper methods but that should make it
 * obvious what is done and does not require
 * double book keeping.
 * Mutable children are intended to be used in domain objects
 * that don't change their structure often.
 */
trait MutableChildren {
    this: DomainActor =>

    /**
     * Insertion order is kept, so childNames lists children in the order they were first added.
     * Replacing an existing name keeps its position.
     */
    val childrenMutable: mutable.LinkedHashMap[ChildReference, ActorRef] = mutable.LinkedHashMap[ChildReference, ActorRef]()

    override def childNames: Seq[ChildReference] = childrenMutable.map({ case (pathElement, _) => pathElement }).toSeq

    override def getChild: PartialFunction[ChildReference, ActorRef] = childrenMutable

    /**
     * An immutable copy, so later puts and removes do not show in it.
     */
    final override def children: Map[ChildReference, ActorRef] = childrenMutable.toMap

    /**
     * Returns the actor previously stored under the name, if any.
     */
    def putChild(name: ChildReference, child: ActorRef): Option[ActorRef] = childrenMutable.put(name, child)

    def addChild(name: ChildReference, child: ActorRef): Unit = childrenMutable += name -> child

    def removeChild(name: ChildReference): Option[ActorRef] =
        if (childrenMutable.contains(name)) childrenMutable.remove(name) else None
}
