/*
 * Converts enumeration values to and from their names via a map built once per formatter; unknown
 * names yield None.
 */
package com.renvaro.controller.utils.formatter

case class EnumerationFormatter[A <: Enumeration]( enumeration : A ) extends Formatter[A#Value] {
    private[this] val nameToValue : Map[String, A#Value] = enumeration.values.map( v ⇒ (v.toString, v) )(collection.breakOut)

    def toString( a : A#Value ) : String = a.toString
    def fromString( s : String ) : Option[A#Value] = nameToValue.get( s )
}
