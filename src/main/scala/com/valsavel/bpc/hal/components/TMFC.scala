/*
 * Models a component made of two MFC children, overlay and submerse, plus its own
 * operational-readiness value; the companion object builds a starting instance.
 */
package com.valsavel.bpc.hal.components

import com.renvaro.controller.common.informationmodel.imaccess.{Component, InitialVariableValue}
import com.renvaro.controller.common.informationmodel.symbollists.OperationalReadiness
import com.renvaro.controller.common.informationmodel.variables.VariableValue
import com.valsavel.bpc.hal.components.mfc.MFC

case class TMFC(val operationalReadiness: VariableValue[OperationalReadiness.Symbol],
                  overlay: MFC,
                  submerse: MFC) extends Component {

    /**
     * Lists overlay before submerse, so any code that walks components meets them in that order.
     */
    val components: Seq[Component] = Seq(overlay, submerse)
}

object TMFC {
    /**
     * A def, so each call builds a new TMFC with readiness Good.
     */
    def initial: TMFC = {
        TMFC(
            operationalReadiness = InitialVariableValue(OperationalReadiness.Good)(OperationalReadiness.ValueType),
            overlay = MFC.initial,
            submerse = MFC.initial
        )
    }
}
