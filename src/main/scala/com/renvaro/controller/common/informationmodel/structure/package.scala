package com.renvaro.controller.common.informationmodel

package object structure {
  /** name of an item: the last element of its path */
  type ItemName = ChildReference
}
