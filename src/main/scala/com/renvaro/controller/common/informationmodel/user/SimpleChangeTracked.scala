/*
 * Requires implementers to supply two Modification values: created and lastModified.
 */
package com.renvaro.controller.common.informationmodel.user

trait SimpleChangeTracked {

  def lastModified: Modification

  def created: Modification

}
