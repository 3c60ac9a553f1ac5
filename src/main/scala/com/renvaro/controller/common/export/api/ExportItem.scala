/*
 * Marks export items as serializable, and offers extractors that narrow a progress detail or
 * cancellation to its ExportItem-typed form when its payload is an ExportItem, yielding
 * Maybe.Nothing otherwise so that a match falls through.
 */
package com.renvaro.controller.common.export.api

import com.renvaro.controller.utils.performance.Maybe
import com.renvaro.controller.utils.progress.Progress
import com.renvaro.controller.utils.types.ProperSerializable

trait ExportItem extends ProperSerializable

object ExportItem extends Serializable {
	object TypedProgressDetailExtractor {
		def unapply(item: Progress.Detail[_]): Maybe[Progress.Detail[ExportItem]] = item match {
			// The cast is needed because the type argument is erased at runtime; the payload
			// pattern ensures it holds.
			case Progress.Detail(_ : ExportItem) => Maybe(item.asInstanceOf[Progress.Detail[ExportItem]])
			case _ => Maybe.Nothing
		}
	}
	object TypedProgressCanceledExtractor {
		def unapply(item: Progress.Detail.Canceled[_]): Maybe[Progress.Detail.Canceled[ExportItem]] = item match {
			case Progress.Detail.Canceled(_ : ExportItem) =>
				Maybe(item.asInstanceOf[Progress.Detail.Canceled[ExportItem]])
			case _ => Maybe.Nothing
		}
	}
}
