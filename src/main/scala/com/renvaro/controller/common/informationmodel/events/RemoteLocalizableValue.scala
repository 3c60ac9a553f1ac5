package com.renvaro.controller.common.informationmodel.events

import java.util.Locale

object RemoteLocalizableValue {
	def apply[A](value: A)(implicit localizer: RemoteAwareLocalizer[A]) = new RemoteLocalizableValue(value, localizer)
}

class RemoteLocalizableValue[A](val value: A, val localizer: RemoteAwareLocalizer[A]) {
	/**
	 * toString always uses the canonical locale, so interpolated text never varies with user
	 * locale.
	 */
	override def toString = localizer.format(value, Localizer.CanonicalLocale)
	def format(locale: Locale) = localizer.format(value, locale)
}
