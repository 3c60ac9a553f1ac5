package com.renvaro.opcxmlda.messages

/**
 * Base of every request
 */
abstract class RequestBase {
  /**
   * Unique identifier for this request supplied by the client. The value should uniquely identify the request.
   * The identifier is only needed if the request might return before completion.
   * The server either returns to the client the identifier as specified or omits the element in the response.
   */
  def clientRequestHandle: Option[String]

  /**
   * Optional like clientRequestHandle; a reply reports its locale separately in
   * ReplyBase.revisedLocaleID.
   */
  def localeID: Option[String]
}
