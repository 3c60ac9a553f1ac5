package com.renvaro.controller.utils.formatter

import java.text.{  Format, NumberFormat, ParsePosition }

import com.renvaro.controller.utils.threading._

case class DecisFormatter( decis : Int ) extends Formatter[Double] {
  require( decis >= 0, "Decis must be positive or zero" )

  override def toString( a : Double ) : String = DecisFormatter.formatByDeci( decis ).format( a )

  override def fromString( string : String ) : Option[Double] = {
    val parsePosition = new ParsePosition( 0 )
    val number = DecisFormatter.formatByDeci( decis ).parseObject( string, parsePosition )

    // Parsing stops at the first unusable character without an error, so trailing text such as
    // "1.5abc" is accepted as 1.5.
    if( parsePosition.getErrorIndex == -1 && number != null ) {
      Some( number match {
        case d : java.lang.Double => d.doubleValue
        case n : Number => n.doubleValue
        case _ => string.toDouble
      } )
    } else None
  }
}

object DecisFormatter {
  private[this] def newFormatForDecis( decis : Int ) : Format = {
    require( decis >= 0, "Decis must be positive or zero" )

    // Separators follow the JVM default locale; with decis 2 in English, 1234.5 becomes
    // "1,234.50".
    val numberFormat = NumberFormat.getInstance
    numberFormat.setMaximumFractionDigits( decis )
    numberFormat.setMinimumFractionDigits( decis )
    numberFormat
  }

  // We need an own formatter for every thread
  // There for we use a threadlocal to store our format
  // It offers the possibility to share the formatter
  // It would be a mistake to create a formatter for every call
  // In the end there will be one format for every thread => fine
  private[this] val maxDecis = 8
  private[this] val _formatByDeci : Array[ThreadLocal[Format]] = Array.tabulate( maxDecis )( decis ⇒ new ThreadLocal( newFormatForDecis( decis ) ) )
  /**
   * Used for decis of 8 or more; only its maximum fraction digits are set to decis, so it does
   * not pad to decis.
   */
  private[this] val _defaultFormat = new ThreadLocal[NumberFormat]( NumberFormat.getInstance )

  // With this mapping it will work for the first 8 cases (0, 1, 2, 3, 4, 5, 6, 7) with all the overhead once and the rest without the need to create a format all the time
  private def formatByDeci( decis : Int ) : Format = if( decis < _formatByDeci.length ) _formatByDeci( decis )() else {
    val format = _defaultFormat()
    format.setMaximumFractionDigits( decis )
    format
  }

}
