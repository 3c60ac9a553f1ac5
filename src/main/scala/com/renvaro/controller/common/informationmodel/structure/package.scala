package com.renvaro.controller.common.informationmodel

/**
 * Declares no members of its own.
 */
package object structure {
}
