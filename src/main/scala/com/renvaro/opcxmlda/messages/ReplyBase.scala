/*
 * Common reply fields: timestamps, optionally echoed client handle and revised locale, and server
 * state.
 */
package com.renvaro.opcxmlda.messages

import org.joda.time.DateTime

case class ReplyBase(rcvTime: DateTime, replyTime: DateTime, clientRequestHandle: Option[String], revisedLocaleID: Option[String], serverState: ServerState.Value)
