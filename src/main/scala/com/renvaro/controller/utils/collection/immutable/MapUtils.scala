package com.renvaro.controller.utils.collection.immutable

/** extensions for the Map class */
object MapUtils {
	
	/** returns an inverted map whereby the original values are the keys
	 *   
	 *  val m = Map('a' -> 3, 'b' -> 5, 'c' -> 7)
	 *  inverted(m) // returns Map(3 -> 'a', 5 -> 'b', 7 -> 'c')
	 *    
	 *  Values need to be unique - can't invert the map Map('a' -> 1, 'b' -> 1)
	 */		
	def inverted[A,B](original: Map[A, B]): Map[B, A] = {
		val result = original map {_.swap}		
		// Duplicate values collapse under swap, so Map('a' -> 1, 'b' -> 1) gives size 1 vs 2 and
		// throws IllegalArgumentException.
		require(result.size == original.size, "Can't invert a map that has duplicate values")      
		result		
	}
}
