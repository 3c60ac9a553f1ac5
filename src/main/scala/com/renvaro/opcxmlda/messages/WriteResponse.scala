/*
 * A write reply Message whose fields all default, to two Nones and an empty errors Seq.
 */
package com.renvaro.opcxmlda.messages

case class WriteResponse( result:Option[ReplyBase]=None,
                          rItemList:Option[ReplyItemList]=None,
                          errors:Seq[OPCError]=Seq.empty) extends Message
