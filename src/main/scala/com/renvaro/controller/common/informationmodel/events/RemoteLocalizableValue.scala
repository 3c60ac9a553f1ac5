/*
 * Pairs a value with the localizer that renders it, so the text can be produced later for any
 * locale. The implicit conversion lets plain values be used wherever a RemoteLocalizableValue is
 * expected.
 */
package com.renvaro.controller.common.informationmodel.events

import java.util.Locale

object RemoteLocalizableValue {
	def apply[A](value: A)(implicit localizer: RemoteAwareLocalizer[A]) = new RemoteLocalizableValue(value, localizer)
	/**
	 * The DummyImplicit gives this overload a different erased signature from the
	 * implicit-localizer one.
	 */
	def apply[A](value: A, localizer: RemoteAwareLocalizer[A])(implicit erasureDistinctor: DummyImplicit): RemoteLocalizableValue[A] = new RemoteLocalizableValue(value, localizer)
	/** Lets the arguments of a generic event be given as plain values that have a localizer. */
	implicit def toRemoteLocalizableValue[A](value: A)(implicit localizer: RemoteAwareLocalizer[A]): RemoteLocalizableValue[A] = new RemoteLocalizableValue(value, localizer)
}

class RemoteLocalizableValue[A](val value: A, val localizer: RemoteAwareLocalizer[A]) {
	/**
	 * toString always renders in Localizer.CanonicalLocale.
	 */
	override def toString = localizer.format(value, Localizer.CanonicalLocale)
	def format(locale: Locale) = localizer.format(value, locale)
}
