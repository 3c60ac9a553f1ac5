package com.renvaro.controller.common.informationmodel.imaccess

import com.renvaro.controller.common.informationmodel.symbollists.{OperationalReadiness, Quality}
import com.renvaro.controller.common.informationmodel.symbollists.Quality.Good
import com.renvaro.controller.common.informationmodel.variables.VariableValue

trait Component {
  def operationalReadiness: VariableValue[OperationalReadiness.Symbol]

  def components: Seq[Component]

  /**
   * This monoidal fold up the view gives a rolled-up, aggregate readiness for the current node and all of its children.
   */
  final def aggregatedOperationalReadiness: VariableValue[OperationalReadiness.Symbol] = {
    // Recursive: each child's aggregate already covers its whole subtree. Own readiness seeds the
    // value fold, so with no children the result is this node's readiness. Quality starts from
    // this node's own quality and combines the children's aggregated qualities.
    VariableValue(
      value = components.map(_.aggregatedOperationalReadiness.value).fold(operationalReadiness.value)(OperationalReadiness.aggregate)
      ,
      quality = components.map(_.aggregatedOperationalReadiness.quality).fold(operationalReadiness.quality)(Quality.combine)
    )(OperationalReadiness.ValueType)
  }
}

/**
 * With no children, the aggregated readiness value equals this node's own readiness.
 */
trait LeafComponent extends Component {
  final def components: Seq[Component] = Seq.empty
}
