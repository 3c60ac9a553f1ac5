/*
 * Immutable reply to a read: optional reply base and item list plus an error list, all empty by
 * default.
 */
package com.renvaro.opcxmlda.messages

case class ReadResponse(
                         result: Option[ReplyBase] = None,
                         rItemList: Option[ReplyItemList] = None,
                         errors: Seq[OPCError] = Seq.empty[OPCError]
                       ) extends Message
