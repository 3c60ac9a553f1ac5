/*
 * Declares the ranges package object, which holds no members yet.
 */
package com.renvaro.controller.utils

package object ranges {

}
