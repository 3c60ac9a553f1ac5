package com.renvaro.controller.common.informationmodel.variables

import com.renvaro.controller.common.informationmodel.internalmodel.InternalModelType

/**
 * This Component provides an implementation for the ValueTypeRegistryComponent which provides all simple and sequence
 * types. Additionally all SymbolListValueType are added and all sequences of these types.
 */
trait DefaultValueTypeRegistryComponent extends ValueTypeRegistryComponent{this: SymbolListRegistryComponent =>

  class DefaultValueTypeRegistry extends ValueTypeRegistry{
    /**
     * Computed once at construction, so symbol lists registered later are not included.
     */
    private val symbolLists = symbolListRegistry.all.map(_.ValueType)
    /**
     * Each simple and symbol-list type is added together with its sequence type.
     */
    val all: Set[ValueType[_]] = InternalModelType.all ++ (ValueType.Simple ++ symbolLists).flatMap(svt => Seq[ValueType[_]](svt, svt.seqType)).toSet
    val byName : Map[String, ValueType[_]] = all.map(vt => vt.name -> vt).toMap
  }
}
