/*
 * Root of the information model: it has the empty path and a fixed description, and it uses the
 * system's dead letters as its parent.
 */
package com.renvaro.controller.common.informationmodel.implementation

import akka.actor.ActorRef
import com.renvaro.controller.common.informationmodel
import informationmodel.structure._

abstract class RootActor
 extends DomainActor {
  this: ChildrenMutabilityComponent with ChildrenDelegationComponent ⇒

  val canonicalPath = Path.empty

  val description = "Information Model Root"
  def parent: ActorRef = context.system.deadLetters
}
