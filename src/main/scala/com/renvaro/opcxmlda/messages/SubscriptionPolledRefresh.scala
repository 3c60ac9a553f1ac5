package com.renvaro.opcxmlda.messages

import org.joda.time.DateTime

/**
 * Subscription Polled Refresh Request
 * @param serverSubHandles List of subscriptions to poll for changes
 *
 * @param holdTime Is the earliest time by which the server should have completed processing of the request. The server uses
 *                 holdTime to defer processing of the request (hold the connection) until one or more OPC Items
 *                 associated with the subscriptions get changed values. If more than one OPC Item is registered for a
 *                 subscription only one OPC Item will cause release of the connection. Which OPC Item is unspecified.
 * @param waitTime Determines how long the server should wait before processing of the request
 * @param returnAllItems If set to false, only those OPC Items that have values or quality or timestamp changes will be
 *                       returned. If true, all OPC Items for the subscription will be returned
 */
case class SubscriptionPolledRefresh(override val options: Option[RequestOptions] = None,
                                     serverSubHandles: Seq[String],
                                     holdTime: Option[DateTime] = None,
                                     waitTime: Int = 0,
                                     returnAllItems: Boolean = false ) extends RequestOptionsBase
