/*
 * Collects the fixed child references that name elements in the information model, plus helpers
 * that derive the names of a ranged value's lower and upper limit elements by appending a suffix.
 */
package com.valsavel.bpc.constants

import com.renvaro.controller.common.informationmodel.structure.ChildReference

object BpcElements {
   val BioProcessElement = ChildReference("BioProcess")
   val VesselKitElement = ChildReference("VesselKit")
   val OrderNumberElement = ChildReference("OrderNumber")
   val TemplateElement = ChildReference("Template")
   val TemplateTypeElement = ChildReference("TemplateType")
   val FilterAndTubingReplacement= ChildReference("FilterAndTubingReplacement")
   val UPSMaintenance = ChildReference("UPSMaintenance")
   val OnePointGACalibration = ChildReference("OnePointGACalibration")
   val Cleanup = ChildReference("Cleanup")
   val ORingReplacement = ChildReference("ORingReplacement")
   val RecirculatorChillerWaterReplacement = ChildReference("RecirculatorChillerWaterReplacement")
   val TwoPointGACalibration = ChildReference("TwoPointGACalibration")
   val PumpCalibration = ChildReference("PumpCalibration")
   val PumpHeadTubingReplacement = ChildReference("PumpHeadTubingReplacement")
   val StirrerAssembliesMaintenance = ChildReference("StirrerAssembliesMaintenance")
   val TemperatureSensorPerformanceTest = ChildReference("TemperatureSensorPerformanceTest")

   /**
    * Suffixes appended by minElement and maxElement; changing them renames every limit element
    * derived from them.
    */
   val MinSuffix = "Min"
   val MaxSuffix = "Max"

	/**
	 * Concatenates the reference's string form with the suffix, so the derived name depends on how
	 * ChildReference renders as text; BpcPaths uses these to build limit paths.
	 */
	def minElement(elementWithRange: ChildReference) = ChildReference(elementWithRange + MinSuffix)
	def maxElement(elementWithRange: ChildReference) = ChildReference(elementWithRange + MaxSuffix)

	val LastRemoteAccessTimestampElement = ChildReference ("LastRemoteAccessTimestamp")
	val OPCServiceElement = ChildReference("ai-opcxml")
	val RESTServiceElement = ChildReference("http")

}
