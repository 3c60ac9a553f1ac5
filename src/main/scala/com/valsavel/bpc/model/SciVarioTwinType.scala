/*
 * Defines a singleton model type with a fixed display name.
 */
package com.valsavel.bpc.model

import com.renvaro.controller.common.informationmodel.patterns.ModelType

/**
 * The early initializer sets name before ModelType initializes, so the trait already sees it set.
 */
object SciVarioTwinType extends {
  override val name: String = "SciVario® twin"
} with ModelType
