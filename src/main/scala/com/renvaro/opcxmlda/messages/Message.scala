/*
 * Marker trait with no members; the case classes below extend it.
 */
package com.renvaro.opcxmlda.messages

trait Message
