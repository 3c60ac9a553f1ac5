/*
 * Cancel reply holding only an optional client request handle, None by default.
 */
package com.renvaro.opcxmlda.messages

case class SubscriptionCancelResponse(clientRequestHandle :Option[String] = None) extends Message
