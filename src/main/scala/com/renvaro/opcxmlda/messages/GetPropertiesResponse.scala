/*
 * Immutable properties reply message holding an optional reply header, property lists and errors.
 */
package com.renvaro.opcxmlda.messages

/**
 * Every field defaults to empty, so a bare constructor call builds an empty reply.
 */
case class GetPropertiesResponse(result :Option[ReplyBase] = None,
                                 propertyLists :Seq[PropertyReplyList] = Seq.empty,
                                 errors :Seq[OPCError] = Seq.empty)
  extends Message {

}
