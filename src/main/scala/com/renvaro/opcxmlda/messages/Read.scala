/*
 * Read request with optional request options and an optional item list.
 */
package com.renvaro.opcxmlda.messages

case class Read(override val options: Option[RequestOptions] = None, itemList: Option[ReadRequestItemList] = None) extends RequestOptionsBase
