/*
 * Gives access to the system realm, whose base path is empty.
 */
package com.renvaro.controller.common.informationmodel.realm

trait SystemRealmProvider {
  def systemRealm: SystemRealm
}
