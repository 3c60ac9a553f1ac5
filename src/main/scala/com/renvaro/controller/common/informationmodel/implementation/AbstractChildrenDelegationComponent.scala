/*
 * Forwards a message to the named child actor, or, when no such child exists, answers the sender
 * with PathNotFound for each operation the message carried.
 */
package com.renvaro.controller.common.informationmodel.implementation

import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.informationmodel.structure.{ChildReference, Path}

trait AbstractChildrenDelegationComponent extends ChildrenDelegationComponent {
	this: DomainActor =>
	abstract class AbstractChildrenDelegation extends ChildrenDelegation {
		protected def forward(msg: AnyRef, childElement: ChildReference, path: Path): Unit = {
			getChildByName(childElement).fold {
				
				// unwrap the operation the message carries, if any
				val operation = msg match {
					case o: Operation => o
					case a: AddressedV2[_] => a.operation
					case _ => UnknownOperation
				}
				
				operation match {
					case m: DisassemblingMultiple[_, _, _] =>
						// A multi-target operation gets one PathNotFound per wrapped target, with
						// the child name put before that target's path.
						m.wrappedTargets (self) foreach { target =>
							responseWithPathNotFound (Path (childElement) ++ target.path, target.operation.operation)
						}
					case e: ExternalOperation => responseWithPathNotFound (path, e)
					case b: BatchedOperation[_] => responseWithPathNotFound (path, b.operation)
				}
			} (
				_.forward(msg)
			)
		}
		
		private def responseWithPathNotFound(path: Path, operation: ExternalOperation): Unit =
			// The reported path is this actor's canonical path joined with the relative path.
			sender ! PathNotFound(canonicalPath ++ path, canonicalPath, operation)
	}
}
