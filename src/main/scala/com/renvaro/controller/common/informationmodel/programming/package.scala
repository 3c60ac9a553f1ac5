package com.renvaro.controller.common.informationmodel

/**
  * Definition for all elements and domains regarding program information. The module part for programming functionality of a unit.
  */
package object programming {
  
}
