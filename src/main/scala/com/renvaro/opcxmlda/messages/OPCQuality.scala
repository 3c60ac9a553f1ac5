/*
 * Holds a quality state, limit state and vendor integer, defaulting to Good, None and 0.
 */
package com.renvaro.opcxmlda.messages

case class OPCQuality(
                       qualityField: OPCQualityBits.Value = OPCQualityBits.Good,
                       limitField: OPCLimitBits.Value = OPCLimitBits.None,
                       vendorField: Int = 0)
