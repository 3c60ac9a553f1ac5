package com.renvaro.opcxmlda.messages

/**
 * Reply of SubscriptionPolledRefresh
 * @param items List of items that have a new value since last refresh
 * @param subscriptionHandle Reference to the subscription when the client registers it
 */
 case class SubscribePolledRefreshReplyItemList(items: Seq[ItemValue[_]], subscriptionHandle: String)
