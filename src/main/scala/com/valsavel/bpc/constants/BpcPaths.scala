/*
 * Derives paths to a ranged value's Min and Max limit elements, siblings of the value under its
 * parent.
 */
package com.valsavel.bpc.constants

import com.renvaro.controller.common.informationmodel.structure.{ChildReference, Path}

object BpcPaths {

   import BpcElements._

	// Replaces the last element of the path with its suffixed limit element
	private[this] def limitPath(valueWithRangePath: Path, suffixedElement: ChildReference => ChildReference): Path = {
		// Stops with an AssertionError on paths not ending on a child reference, before get below
		// could fail.
		assert(valueWithRangePath.lastChildReferenceOpt.nonEmpty, "The path to a value with range MUST end on a ChildReference.")
		valueWithRangePath.init / suffixedElement(valueWithRangePath.lastChildReferenceOpt.get)
	}
	def minPath(valueWithRangePath: Path) = limitPath(valueWithRangePath, minElement)
	def maxPath(valueWithRangePath: Path) = limitPath(valueWithRangePath, maxElement)
}
