/*
 * Defines the typeclass that renders a value as text for a locale.
 */
package com.renvaro.controller.common.informationmodel.events

import java.util.Locale

trait Localizer[A] {
	def format(a: A, locale: Locale): String
}

object Localizer {
	val CanonicalLocale = Locale.US
}
