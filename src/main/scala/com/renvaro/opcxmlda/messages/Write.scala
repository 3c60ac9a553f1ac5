/*
 * Write request with optional request options and item list; returnValuesOnReply defaults to
 * false.
 */
package com.renvaro.opcxmlda.messages

case class Write(
                  options: Option[RequestOptions] = None,
                  itemList: Option[WriteRequestItemList] = None,
                  returnValuesOnReply: Boolean = false) extends RequestOptionsBase
