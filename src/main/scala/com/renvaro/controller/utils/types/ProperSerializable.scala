package com.renvaro.controller.utils.types

/**
 * Convenience trait that allows the common Product with Serializable upper bound
 * to be written ProperSerializable.
 */
trait ProperSerializable extends Product with Serializable
