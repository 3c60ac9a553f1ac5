package com.renvaro.controller.persistence.immediate

import com.renvaro.controller.common.informationmodel.variables.{ValueType, VariableValue}
import com.renvaro.controller.common.informationmodel.structure._
import com.renvaro.controller.common.informationmodel.variables.ValueType.PathValueType
import com.renvaro.controller.common.informationmodel.constants.device.MaintenanceQualificationElements.{CustomRecurringTasksElement, KeyRecurringTasksElement, VendorRecurringTasksElement}

/**
  * Allows to preprocess a `VariableValue` during loading the retained ones. As an example the
  * compatibility for a changed information model can be realized.
  */
sealed trait PersistedValuePreprocessor {
  /**
    * Change the value to restore from the persistence layer.
    * @param path The path of the variable.
    * @param originalValue The original value that was configured in the model.
    * @param valueToRestore The value that was retained an would be restored per default.
    * @return The (possibly modified) value.
    */
  def preprocessValue(path: Path, originalValue: VariableValue[_], valueToRestore: VariableValue[_]): VariableValue[_]
}

/**
  * Contains the default implementation for the `PersistedValuePreprocessor`, which does not modify the
  * retained value at all.
  */
trait DefaultPersistedValuePreprocessor extends PersistedValuePreprocessor {
  override def preprocessValue(path: Path,
                               originalValue: VariableValue[_],
                               valueToRestore: VariableValue[_]): VariableValue[_] = valueToRestore
}

/**
  * Fixes the previous `KeyRecurringTasks` implementation by combining the vendor tasks of the
  * configured `originalValue` with the custom tasks of the retained value. This implementation
  * prevents from losing restored custom tasks.
  */
private[immediate] trait KeyRecurringTasksPersistedValuePreprocessorWorkaround extends PersistedValuePreprocessor {
  override def preprocessValue(path: Path,
                               originalValue: VariableValue[_],
                               valueToRestore: VariableValue[_]): VariableValue[_] =
    path match {
      // Only a path whose last element is KeyRecurringTasksElement is merged; every other variable
      // keeps its retained value unchanged.
      case _ *:: KeyRecurringTasksElement => mergeKeyRecurringTasksValues(originalValue, valueToRestore)
      case _ => valueToRestore
    }

  private[this] def mergeKeyRecurringTasksValues(originalValue: VariableValue[_],
                                    valueToRestore: VariableValue[_])
                                   (implicit pathValueType: ValueType.PathValueType.type): VariableValue[_] = {
    // Extractor that matches a VariableValue only when its value type is a sequence of paths.
    val PathSeqVariableValueExtractor = pathValueType.seqType.typerBy[VariableValue](_.valueType)
    (originalValue, valueToRestore) match {
      // If either value is not a path sequence, the retained value is returned as is.
      case (PathSeqVariableValueExtractor(original), PathSeqVariableValueExtractor(toRestore)) =>
        // Vendor tasks come from the configured model, so retained vendor paths are dropped.
        val vendorTaskPaths = original.value.filter(_.contains(VendorRecurringTasksElement))
        val customTaskPaths = toRestore.value.filter(_ contains CustomRecurringTasksElement)
        // Vendor paths come first, then custom ones: original [V1, V2], retained [V0, C1] gives
        // [V1, V2, C1]; copy keeps the retained value's other fields.
        toRestore.copy(value = vendorTaskPaths ++ customTaskPaths)(PathValueType.seqType)
      case _ => valueToRestore
    }
  }

}
