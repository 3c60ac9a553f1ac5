/*
 * Names the EventCatalog child and its Id and Version children as shared ChildReference constants,
 * one value per name.
 */
package com.renvaro.controller.common.informationmodel.constants

import com.renvaro.controller.common.informationmodel.structure.ChildReference

object EventCatalogElements {

    val EventCatalogElement        = ChildReference("EventCatalog")
    val EventCatalogIdElement      = ChildReference("EventCatalogId")
    val EventCatalogVersionElement = ChildReference("EventCatalogVersion")

}
