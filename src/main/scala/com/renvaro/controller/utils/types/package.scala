/*
 * Declares an empty package object for the types package.
 */
package com.renvaro.controller.utils

package object types {}
