/*
 * Lets value types expose a wrapped UUID and its standard string form.
 */
package com.valsavel.bpc.utils.uuid

import java.util.UUID

trait UniqueID extends Any {

  def uuid: UUID

  def asString: String = uuid.toString
}
