package com.renvaro.controller.persistence.eventlog

object SlickEventLogPersistenceSchema

/**
 * Mixing this trait in adds no members or tables.
 */
trait SlickEventLogPersistenceSchemaNormalized {

}
