/*
 * Message carrying browse results, errors and paging state (continuationPoint, moreElements).
 */
package com.renvaro
package opcxmlda
package messages

/**
 * The defaults describe an empty, finished reply, so only result must be given.
 */
case class BrowseResponse(val result: Option[ReplyBase],
                          val elements: Seq[BrowseElement] = Seq.empty,
                          val errors: Seq[OPCError] = Seq.empty,
                          val continuationPoint : Option[String] = None,
                          val moreElements : Boolean = false) extends Message {

}
