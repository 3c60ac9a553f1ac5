/*
 * Item values to write and an optional item path, both empty by default.
 */
package com.renvaro.opcxmlda.messages

case class WriteRequestItemList(
                                 items: Seq[ItemValue[_]] = Seq.empty[ItemValue[_]],
                                 itemPath: Option[String] = None)
