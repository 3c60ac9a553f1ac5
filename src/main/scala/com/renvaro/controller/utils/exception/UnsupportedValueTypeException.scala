/*
 * Exception carrying only a message, for a value whose type is not supported.
 */
package com.renvaro.controller.utils.exception

class UnsupportedValueTypeException( msg : String ) extends Exception( msg )
