/*
 * Holds a subscription's settings: whether the subscriber's own changes are included, a filter and
 * a topic. Together these decide whether an operation produces a change notification. The
 * companion object builds the common combinations, and all but two use the value topic.
 */
package com.renvaro.controller.common.informationmodel.messages

import com.renvaro.controller.common.informationmodel.variables.{NumericValueType, ValueType}

case class SubscriptionProperties(includeOwnChanges: Boolean, filter: Filter[_], topic: Topic) {
  /**
   * The topic must accept the operation first. Then only a write is checked against the filter,
   * using the written value. Subscribe, unsubscribe, create, destroy and restore-default pass
   * without the filter.
   */
  def yieldsChangesForOperation(operation: Operation): Boolean = {
    topic.yieldsChangesForOperation(operation) && (
      operation match {
        case Write(value) => filter.applicableTo(value)
        case Subscribe(_) => true
        case Unsubscribe => true
        case Create(_, _) => true
        case Destroy => true
        case RestoreDefault => true
        // Any other operation yields no change.
        case _ => false
      }
      )
  }
}

object SubscriptionProperties {
  def defaultForAnyVariableValue(includeOwnChanges: Boolean = true): SubscriptionProperties = {
    SubscriptionProperties(
      includeOwnChanges = includeOwnChanges,
      filter = AnyDifferenceFilter,
      topic = Topic.Value
    )
  }
  def defaultForValueQuality(includeOwnChanges: Boolean = true): SubscriptionProperties = {
    SubscriptionProperties(
      includeOwnChanges = includeOwnChanges,
      filter = ValueQualityFilter,
      topic = Topic.Value
    )
  }
  /**
   * Joins a variable-value filter and a quality filter for T with the filters' || combinator.
   */
  def forValueOrQuality[T: ValueType](includeOwnChanges: Boolean = true): SubscriptionProperties = {
    SubscriptionProperties(
      includeOwnChanges = includeOwnChanges,
      filter = VariableValueFilter[T]() || QualityFilter[T](),
      topic = Topic.Value
    )
  }
  def forVariableValue[T: ValueType](includeOwnChanges: Boolean = true): SubscriptionProperties = {
    SubscriptionProperties(
      includeOwnChanges = includeOwnChanges,
      filter = VariableValueFilter[T](),
      topic = Topic.Value
    )
  }
  /**
   * Uses an integer difference filter on the subscription-count topic.
   */
  def forSubscriptionCount(includeOwnChanges: Boolean = true): SubscriptionProperties = {
    SubscriptionProperties(
      includeOwnChanges = includeOwnChanges,
      filter = IntDifferenceFilter,
      topic = Topic.SubscriptionCount
    )
  }
  def forDomain(includeOwnChanges: Boolean = true): SubscriptionProperties = {
    SubscriptionProperties(
      includeOwnChanges = includeOwnChanges,
      filter = DomainInfoFilter,
      topic = Topic.Domain
    )
  }
  /**
   * The epsilon has the variable's numeric type T and is passed to EpsilonFilter as given.
   */
  def forNumericVariableValueWithEpsilon[T: NumericValueType](epsilon: T, includeOwnChanges: Boolean = true): SubscriptionProperties = {
    SubscriptionProperties(
      includeOwnChanges = includeOwnChanges,
      filter = EpsilonFilter(epsilon),
      topic = Topic.Value
    )
  }
  /**
   * Like the epsilon variant, but joins a quality filter, placed first, with the epsilon filter
   * through ||.
   */
  def forNumericVariableValueWithEpsilonOrQuality[T: NumericValueType](epsilon: T, includeOwnChanges: Boolean = true): SubscriptionProperties = {
    val qualityFilter = QualityFilter[T]()
    val epsilonFilter = EpsilonFilter(epsilon)
    SubscriptionProperties(
      includeOwnChanges = includeOwnChanges,
      filter =  qualityFilter || epsilonFilter,
      topic = Topic.Value
    )
  }
}
