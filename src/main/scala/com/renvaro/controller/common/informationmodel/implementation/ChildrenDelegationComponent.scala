/*
 * Declares the delegator a domain actor supplies, whose Receive handles messages meant for its
 * children.
 */
package com.renvaro.controller.common.informationmodel.implementation

trait ChildrenDelegationComponent {
	this: DomainActor =>

	def delegator: ChildrenDelegation

	trait ChildrenDelegation {
		def childrenDelegation: Receive
	}
}
