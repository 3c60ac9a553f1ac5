/*
 * Polled refresh reply; every field defaults to None, empty or false, so
 * SubscriptionPolledRefreshResponse() is valid.
 */
package com.renvaro.opcxmlda.messages

case class SubscriptionPolledRefreshResponse(result:Option[ReplyBase] = None, invalidServerSubHandles:Seq[String] = Seq.empty, rItemList:Seq[SubscribePolledRefreshReplyItemList] = Seq.empty, errors:Seq[OPCError] = Seq.empty, dataBufferOverflow:Boolean = false) extends Message
