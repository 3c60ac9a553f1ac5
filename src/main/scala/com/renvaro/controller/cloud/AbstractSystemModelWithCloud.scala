/*
 * Abstract root of the system model that adds a cloud branch to the model's remote extensions. The
 * cloud model is built once, from the given configuration and simulation flag.
 */
package com.renvaro.controller.cloud

import com.typesafe.config.Config
import com.renvaro.controller.utils.logging.LoggerFactory
import com.renvaro.controller.cloud.config.InformationModelCloudConfig
import com.renvaro.controller.common.informationmodel.patterns.{CloudModel, AbstractSystemModel}
import com.renvaro.controller.cloud.api.config.ConfigurableCloudModel
import com.renvaro.controller.common.informationmodel.constants.cloud.CloudElements._
import com.renvaro.controller.common.informationmodel.structure.definition.ChildDefinition

abstract class AbstractSystemModelWithCloud (
  configuration: Config,
  systemDescription: String = "The root domain of the whole system.",
  isSimulated: Boolean = false)
  (implicit loggerFactory: LoggerFactory)
  extends AbstractSystemModel(
    systemDescription)
{

  /**
   * Created once per instance. Every call to remoteExtensionsDefinition reuses this one cloud
   * model rather than rebuilding it.
   */
  private[this] val cloudModel: CloudModel = new ConfigurableCloudModel(InformationModelCloudConfig(configuration), isSimulated)

  override protected[this] def remoteExtensionsDefinition: Seq[ChildDefinition] = {
    // Exactly one child. Its name is the cloud model's own node name when it has one, and the
    // CloudElement constant otherwise. Its definition is the cloud model's definition.
    Seq(ChildDefinition(cloudModel.nodeNameOpt.getOrElse(CloudElement), cloudModel.modelDefinition))
  }
}
