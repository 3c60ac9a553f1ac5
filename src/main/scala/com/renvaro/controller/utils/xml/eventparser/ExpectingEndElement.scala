/*
 * Declares an abstract class with no members or constructor parameters.
 */
package com.renvaro.controller.utils.xml.eventparser

abstract class ExpectingEndElement
