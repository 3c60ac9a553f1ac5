/*
 * Holds the singular and plural display names of a maintenance cycle.
 */
package com.renvaro.controller.common.informationmodel.logic.maintenance

case class CycleNames (singular: String, plural: String)
