/*
 * Holds reply item values of mixed value types, empty by default.
 */
package com.renvaro.opcxmlda.messages

case class ReplyItemList(items: Seq[ItemValue[_]] = Seq.empty)
