/*
 * Immutable value carrying one subscribe request.
 */
package com.renvaro.opcxmlda.messages

/**
 * returnValuesOnReply has no default, so callers must pass it by name or after both earlier
 * arguments.
 */
case class Subscribe(options: Option[RequestOptions] = None,
                     itemList: Option[SubscribeItemRequestList] = None,
                      returnValuesOnReply: Boolean,
                      subscriptionPingRate: Int = 0) extends RequestOptionsBase
