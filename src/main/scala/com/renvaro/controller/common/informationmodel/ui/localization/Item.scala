package com.renvaro.controller.common.informationmodel.ui.localization

/**
 * A text to be translated, identified by its localization key.
 */
final case class Item(key: String)
