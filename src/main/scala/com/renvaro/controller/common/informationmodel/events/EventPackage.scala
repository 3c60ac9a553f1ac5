package com.renvaro.controller.common.informationmodel
package events

import java.util.Locale
import com.renvaro.controller.common.informationmodel.symbollists.NotificationChannel
import collection.mutable.{Map=>MutableMap}

/**
 * Any event class enclosing object must derive from this trait in
 * order to create new event definitions.
 *
 * Every event package needs to be given a unique prefix which must
 * consist of alphanumeric characters only, and must be no longer than 
 * [[com.renvaro.controller.common.informationmodel.events.EventPackage$.maxPackagePrefixLength]].
 *
 * Within the event package, new event definitions are created using
 * the protected member functions [[#typed]] and [[#generic]].
 *
 * The [[#all]] member provides an iterable over all events defined
 * within the event package.
 */
abstract class EventPackage(
  val uniquePrefix: String
) {

  // Regex.unapplySeq matches the whole string, so "ab-c" or a 13-character prefix throws
  // IllegalArgumentException at construction.
  require(EventPackage.PrefixRe.unapplySeq(uniquePrefix).isDefined,
          "The unique prefix must match " + EventPackage.PrefixRe)

  /**
   * Registy which does the actual work and provides access to internal fields.
   *
   * Code outside the current locale has access only to the functionality
   * by the (covariant) [[com.renvaro.controller.common.informationmodel.events.EventDefinitionRegistry]]
   * trait.
   */
  private[this] object Registry extends EventDefinitionRegistry {
    def freshEventTypeId() = makeTypeId(freshLocalEventTypeId())
    def freshLocalEventTypeId(): String = {
      // Fresh ids are "0", "1", "2"… in call order, so reordering or inserting definitions
      // renumbers every later event.
      val newId = _nextIndex.toString
      _nextIndex += 1
      newId
    }
    def registerEventDefinition[A <: EventDefinition](eventDefinition: A) = {
      val typeId = eventDefinition.typeId
      // A duplicate type id throws IllegalArgumentException, and the first definition stays
      // registered.
      require( ! (_definitionById.isDefinedAt(typeId)),
               "Cannot register a duplicate key: " + typeId)
      _definitionById += typeId -> eventDefinition
      eventDefinition
    }
    def skip(count: Int) {
      // This guard keeps the counter from wrapping past Int.MaxValue. For example, with _nextIndex
      // 5, skip(3) makes the next fresh id "8".
      require(_nextIndex < Int.MaxValue - count,
              "skip count would wrap the sequence")
      _nextIndex += count
    }
    def makeTypeId(local: String) = EventPackage.createEventTypeId(uniquePrefix, local)
  }
  
  /**
   * This is a var only so the lazy snapshot can drop it.
   */
  private[this] var _definitionById: MutableMap[EventTypeId, EventDefinition] = MutableMap.empty
  private[this] var _nextIndex = 0

  /**
   * Register an event definition.
   *
   * If no `localTypeId` is passed, a new local identifier will be assigned.
   *
   * @return A factory function for creating a new event definition from a
   *         message formatter. The factory function registeres the newly created
   *         [[com.renvaro.controller.common.informationmodel.events.EventDefinition]]
   *         automatically.
   */
  protected[this] def typed(priority: Priority.Symbol = EventDefinition.defaultPriority,
                            kind: EventKind.Symbol = EventDefinition.defaultKind,
                            subclass: EventSubclass = EventDefinition.defaultSubclass,
                            localTypeId: String = Registry.freshLocalEventTypeId,
                            notificationChannels: Set[NotificationChannel.Type.Symbol] = EventDefinition.defaultNotificationChannels) =
    new EventDefinitionFactory(Registry, Registry.makeTypeId(localTypeId), priority, kind, subclass, notificationChannels)

  protected[this] type GenericMessageFormatter = PartialFunction[Seq[RemoteLocalizableValue[_]], String]
  protected[this] type GenericEventDefinitionFactory = GenericMessageFormatter => GenericEventDefinition

  /**
   * Register a generic event definition.
   *
   * A new local type identifier will be assigned.
   */
  protected[this] def generic(priority: Priority.Symbol = EventDefinition.defaultPriority,
                              kind: EventKind.Symbol = EventDefinition.defaultKind,
                              subclass: EventSubclass = EventDefinition.defaultSubclass,
                              notificationChannels: Set[NotificationChannel.Type.Symbol] = EventDefinition.defaultNotificationChannels) =
    { messageExtractor: GenericMessageFormatter =>
      // The type id is drawn when the returned factory is applied, not when generic is called.
      // Application order therefore decides the ids.
      Registry.registerEventDefinition(GenericEventDefinition(
        Registry.freshEventTypeId, priority, kind, subclass, notificationChannels)(messageExtractor))
    }: GenericEventDefinitionFactory

  private[this] var _skipped = 0

  /**
   * Skip the given number of local type identifiers.
   *
   * This may be useful for instance if the mapping of values to
   * local identifiers is ambiguous.
   */
  protected[this] def skip(count: Int = 1) {
    Registry.skip(count)
    _skipped += count
  }

  /**
   * Localize an object.
   *
   * This convenience function resolves the correct typeclass and current locale
   * before calling `localizer.format`.
   */
  @inline
  final protected[this] def localize[A](a: A)(implicit localizer: RemoteAwareLocalizer[A], locale: Locale): String =
    localizer.format(a, locale)

  /**
   * Convert an object to canonical text form.
   *
   * This convenience function resolves the correct typeclass and the
   * canonical locale before calling `localizer.format`.
   */
  @inline
  final protected[this] def localizeCanonically[A](a: A)(implicit localizer: RemoteAwareLocalizer[A]): String =
    // The canonical locale is passed explicitly, so any implicit Locale in scope is ignored.
    localize(a)(localizer, Localizer.CanonicalLocale)

  /**
   * Convert an object to canonical text form.
   *
   * This is a shorthand for `localizeCanonically`.
   */
  final protected[this] def ~~[A](a: A)(implicit localizer: RemoteAwareLocalizer[A]): String = localizeCanonically(a)

  /**
   * Mapping of local event type ids to event definitions.
   *
   * Although the map is typed with the [[com.renvaro.controller.common.informationmodel.events.EventTypeId]]
   * objects, the keys are really only local event type ids
   * ([[com.renvaro.controller.common.informationmodel.events.EventDefinition#localTypeId]]).
   *
   * This mapping is computed lazily and thereafter cached.  Thus,
   * any attempt to further define new events after this val has been
   * initialized will fail.
   */
  lazy val definitionById = {
    val result = Map(_definitionById.toSeq: _*)
    // After this, the mutable registry is gone, so any later registration fails with a
    // NullPointerException. Defining events after the first read of definitionById or all is
    // therefore impossible.
    _definitionById = null
    result
  }

  /**
   * Iterable over all event definitions.
   *
   * Internally, this is just a call to `definitionById.values`.
   */
  def all = definitionById.values.to[collection.immutable.Iterable]
}

object EventPackage {

  /**
   * The maximum length of the unique package prefix.
   */
  val maxPackagePrefixLength = 12

  private[this] val prefixPattern =
    s"[A-Za-z0-9]{1,$maxPackagePrefixLength}"

  val PrefixRe = prefixPattern.r

  /**
   * Group 1 captures the prefix and group 2 the decimal digits after a hyphen.
   */
  val PrefixAndId = ("(" + prefixPattern + ")-(\\d+)").r

  /**
   * For example, prefix "Abc" and local "3" give EventTypeId("Abc.3").
   */
  def createEventTypeId(prefix: String, local: String) = EventTypeId(prefix + "." + local)
}
