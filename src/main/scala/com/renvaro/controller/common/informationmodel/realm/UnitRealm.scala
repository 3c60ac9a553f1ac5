package com.renvaro.controller.common.informationmodel.realm

/**
  * A UnitRealm is a collection of {{DeviceRealm}}s.
  * It groups all devices of a functional unit.
  *
  * The UnitRealm itself is an abstract element without reification in the information model.
  */
trait UnitRealm extends Realm {

}
