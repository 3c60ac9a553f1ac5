/*
 * Groups the SOM's identity fields as VariableValue wrappers: four strings and one integer
 * incarnation number.
 */
package com.valsavel.bpc.hal.components.cpu

import com.renvaro.controller.common.informationmodel.variables.VariableValue

case class SomGeneral(  typeId: VariableValue[String],
                        softwareRevision: VariableValue[String],
                        serialNumber: VariableValue[String],
                        kernelVersion: VariableValue[String],
                        incarnationNumber: VariableValue[Int])
