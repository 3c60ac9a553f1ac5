/*
 * Reply message pairing an optional ReplyBase with an optional ServerStatus; either may be absent.
 */
package com.renvaro.opcxmlda.messages

case class GetStatusResponse(result: Option[ReplyBase],
                             status: Option[ServerStatus]) extends Message
