/*
 * Cake-pattern component that gives access to a subscription manager handling OPC XML-DA
 * subscribe, cancel and polled-refresh requests asynchronously. Cancel and poll can complete with
 * an OPCError on the Left, while the result type of subscribe has no such error branch.
 */
package com.renvaro.controller.opcxmldabinding

import com.renvaro.opcxmlda.messages._
import scala.concurrent.Future

trait SubscriptionComponent {
  def subscriptionManager: SubscriptionManager

  trait SubscriptionManager {
    def subscribe(request: Subscribe): Future[SubscribeResponse]
    def cancel(request: SubscriptionCancel): Future[Either[OPCError, SubscriptionCancelResponse]]
    def poll(request: SubscriptionPolledRefresh): Future[Either[OPCError, SubscriptionPolledRefreshResponse]]
  }
}
