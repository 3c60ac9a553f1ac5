/*
 * Declares an empty package object for the realm package.
 */
package com.renvaro.controller.common.informationmodel

package object realm
