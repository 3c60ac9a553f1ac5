/*
 * Request message with an optional locale ID and an optional client request handle.
 */
package com.renvaro.opcxmlda.messages

case class GetStatus(localeID: Option[String], clientRequestHandle: Option[String]) extends RequestBase with Message
