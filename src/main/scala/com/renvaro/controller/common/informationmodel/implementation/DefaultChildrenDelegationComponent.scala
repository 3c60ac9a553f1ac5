/*
 * Turns an AddressedV2 message whose path starts with a ChildReference into a forward to that
 * child, carrying the rest of the path; any other message is left unmatched for later handlers.
 */
package com.renvaro.controller.common.informationmodel.implementation

import com.renvaro.controller.common.informationmodel.messages.AddressedV2
import com.renvaro.controller.common.informationmodel.structure.{ ChildReference, Path }

trait DefaultChildrenDelegationComponent extends AbstractChildrenDelegationComponent {
  self: DomainActor ⇒

  class DefaultChildrenDelegation extends AbstractChildrenDelegation {
    def childrenDelegation: Receive = defaultOperationForwarding

    // Strips the first path element and forwards the operation to the child it names
    private[this] def defaultOperationForwarding: Receive = {
      case AddressedV2(path @ Path(childElement: ChildReference, rest @ _*), sessionData, operation) ⇒
        // For example, path a/b/c goes to child a as path b/c, and the full path a/b/c is also
        // passed to forward.
        forward(AddressedV2(Path(rest: _*), sessionData, operation), childElement, path)
    }
  }

}
