/*
 * Decides, for each subscribable topic, whether an operation changes it. Every case object answers
 * by matching the operation and accepts exactly two operation kinds.
 */
package com.renvaro.controller.common.informationmodel.messages

sealed trait Topic {
  def yieldsChangesForOperation(operation: Operation): Boolean
}

object Topic {

  case object SubscriptionCount extends Topic {
    override def yieldsChangesForOperation(operation: Operation): Boolean = operation match {
      case Subscribe(_) => true
      case Unsubscribe => true
      // Any other operation falls through to false, so the match never throws a MatchError.
      case _ => false
    }
  }

  case object Value extends Topic {
    override def yieldsChangesForOperation(operation: Operation): Boolean = operation match {
      case Write(_) => true
      case RestoreDefault => true
      case _ => false
    }
  }

  case object Domain extends Topic {
    override def yieldsChangesForOperation(operation: Operation): Boolean = operation match {
      case Create(_, _) => true
      case Destroy => true
      case _ => false
    }
  }
}
