package com.renvaro.controller.utils.types

/**
 * An abstract data type.
 */
trait ADT extends Product with Serializable
