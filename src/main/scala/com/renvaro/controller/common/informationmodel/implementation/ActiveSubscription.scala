/*
 * Holds one subscription's path and properties together with the last value it reported, which
 * starts as the value given at creation and changes only through updateValue.
 */
package com.renvaro.controller.common.informationmodel.implementation

import com.renvaro.controller.common.informationmodel.messages.SubscriptionProperties
import com.renvaro.controller.common.informationmodel.structure.CanonicalPath

private[implementation] class ActiveSubscription(val canonicalPath: CanonicalPath, val properties: SubscriptionProperties, initialValue: Any)
extends ReportingSubscription {
	private[this] var _current: Any = initialValue
	def value: Any = _current
	protected def updateValue(newValue: Any): Unit = _current = newValue
	override def toString: String = s"ActiveSubscription($canonicalPath,${_current},$properties)"
}
