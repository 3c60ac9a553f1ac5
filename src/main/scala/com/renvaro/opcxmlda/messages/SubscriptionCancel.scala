/*
 * Cancel request for a server subscription handle; client request handle defaults to None.
 */
package com.renvaro.opcxmlda.messages

case class SubscriptionCancel(serverSubHandle:String, clientRequestHandle:Option[String] = None) extends Message
