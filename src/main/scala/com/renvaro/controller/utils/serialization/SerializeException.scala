/*
 * Marker trait grouping the checked and unchecked serialization exceptions under one catchable
 * type.
 */
package com.renvaro.controller.utils.serialization

trait SerializeException
