/*
 * Holds a program's descriptive metadata and supplies the default name-based ordering used when
 * sorting it.
 */
package com.renvaro.controller.common.informationmodel.programming

import com.renvaro.controller.common.informationmodel.user.{Modification, SimpleChangeTracked}
import com.renvaro.controller.utils.text.StringUtil

object ProgramMetadata {

	import StringUtil.naturalOrdering

	/**
	 * Implicit, so sorting ProgramMetadata picks it up; equal names compare as equal.
	 */
	implicit val orderingByName: Ordering[ProgramMetadata] = Ordering.by((pmd: ProgramMetadata) => pmd.name)(naturalOrdering)
}

case class ProgramMetadata(id: Long, name: String, overallRuntime: ProgramDuration, created: Modification, lastModified: Modification, isPublic: Boolean) extends SimpleChangeTracked
