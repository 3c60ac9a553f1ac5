/*
 * Builds event definitions that share one type id, priority, kind, subclass and set of
 * notification channels, and hands each to the registry, returning whatever the registry gives
 * back. The overload picks the definition class by message arity: a plain string or a thunk yields
 * EventDefinition0, and a function of one to six arguments yields EventDefinition1 to
 * EventDefinition6. Each argument type must have a RemoteAwareLocalizer instance in scope. Every
 * setting left out falls back to the defaults on EventDefinition.
 */
package com.renvaro.controller.common.informationmodel.events

import com.renvaro.controller.common.informationmodel.symbollists.NotificationChannel

/**
 * Each apply call builds and registers a new definition with this same typeId, so calling several
 * overloads on one factory registers several definitions under one id.
 */
class EventDefinitionFactory(
    registry: EventDefinitionRegistry,
    typeId: EventTypeId,
    priority: Priority.Symbol = EventDefinition.defaultPriority,
    kind: EventKind.Symbol = EventDefinition.defaultKind,
    subclass: EventSubclass = EventDefinition.defaultSubclass,
    notificationChannels: Set[NotificationChannel.Type.Symbol] = EventDefinition.defaultNotificationChannels) {

  def apply(message: String): EventDefinition0 =
    registry.registerEventDefinition(new EventDefinition0(typeId, message, priority, kind, subclass, notificationChannels))

  /**
   * The thunk is called once, here, when the definition is built; its result is stored as a fixed
   * string.
   */
  def apply(message: () => String): EventDefinition0 =
    registry.registerEventDefinition(new EventDefinition0(typeId, message(), priority, kind, subclass, notificationChannels))

  /**
   * Unlike the thunk overload, the message function is stored as it is and not applied here.
   */
  def apply[A1: RemoteAwareLocalizer](message: A1=>String): EventDefinition1[A1] =
    registry.registerEventDefinition(new EventDefinition1[A1](typeId, message, priority, kind, subclass, notificationChannels))

  def apply[A1: RemoteAwareLocalizer, A2: RemoteAwareLocalizer](message: (A1, A2) => String): EventDefinition2[A1, A2] =
    registry.registerEventDefinition(new EventDefinition2[A1, A2](typeId, message, priority, kind, subclass, notificationChannels))

  def apply[A1: RemoteAwareLocalizer, A2: RemoteAwareLocalizer, A3: RemoteAwareLocalizer](message: (A1, A2, A3) => String): EventDefinition3[A1, A2, A3] =
    registry.registerEventDefinition(new EventDefinition3[A1, A2, A3](typeId, message, priority, kind, subclass, notificationChannels))

  def apply[A1: RemoteAwareLocalizer, A2: RemoteAwareLocalizer, A3: RemoteAwareLocalizer, A4: RemoteAwareLocalizer](message: (A1, A2, A3, A4) => String): EventDefinition4[A1, A2, A3, A4] =
    registry.registerEventDefinition(new EventDefinition4[A1, A2, A3, A4](typeId, message, priority, kind, subclass, notificationChannels))

  def apply[A1: RemoteAwareLocalizer, A2: RemoteAwareLocalizer, A3: RemoteAwareLocalizer, A4: RemoteAwareLocalizer, A5: RemoteAwareLocalizer](message: (A1, A2, A3, A4, A5) => String): EventDefinition5[A1, A2, A3, A4, A5] =
    registry.registerEventDefinition(new EventDefinition5[A1, A2, A3, A4, A5](typeId, message, priority, kind, subclass, notificationChannels))

  def apply[A1: RemoteAwareLocalizer, A2: RemoteAwareLocalizer, A3: RemoteAwareLocalizer, A4: RemoteAwareLocalizer, A5: RemoteAwareLocalizer, A6: RemoteAwareLocalizer](message: (A1, A2, A3, A4, A5, A6) => String): EventDefinition6[A1, A2, A3, A4, A5, A6] =
    registry.registerEventDefinition(new EventDefinition6[A1, A2, A3, A4, A5, A6](typeId, message, priority, kind, subclass, notificationChannels))

}
