/*
 * Declares an empty package object for parametersequence, adding no members.
 */
package com.renvaro.controller.common.informationmodel.programming

package object parametersequence
