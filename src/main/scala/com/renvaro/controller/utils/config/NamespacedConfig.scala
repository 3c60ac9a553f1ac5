/*
 * Lets a component declare nested configuration namespaces and read entries by dotted path with a
 * fallback default. An implementation supplies the Config type, the config instance and the typed
 * extractor functions. getOrElse builds the full path, runs the extractor and logs whether the
 * entry was read or defaulted.
 */
package com.renvaro.controller.utils.config

import akka.util.Timeout
import com.renvaro.controller.utils.logging.LoggingComponent
import com.renvaro.controller.utils.namespace.NamespaceSupport

import scala.concurrent.duration.FiniteDuration
import scala.util.Failure
import scala.util.Success
import scala.util.Try

trait ConfigExtractors {
  this: NamespacedConfig =>
  protected[this] def getBoolean: Extract[Boolean]
  protected[this] def getInt:Extract[Int]
  protected[this] def getDouble:Extract[Double]
  protected[this] def getLong:Extract[Long]
  protected[this] def getString: Extract[String]
  protected[this] def getDuration:Extract[FiniteDuration]
  /**
   * Reuses getDuration and wraps a successful duration in a Timeout; a failure passes through
   * unchanged.
   */
  protected[this] final lazy val getTimeout: Extract[Timeout] =
    Function.untupled(getDuration.tupled andThen (_.map(duration => new Timeout(duration))))
}
trait NamespacedConfig extends NamespaceSupport with ConfigExtractors with LoggingComponent {

  private[this] lazy val logger = loggerFactory("Config")
  protected[this] type ConfigPath = String
  protected[this] type Extract[T] = (Config,ConfigPath) => Try[T]
  protected[this] type Config

  trait GetOrElse {
    this: RootNamespace =>
    def getOrElse[T](path:ConfigPath,default: => T)(f: Extract[T]): T = {
      // For example, namespace "app.db" with path "port" reads "app.db.port".
      val fullPath = fullQualifiedNamespaceName + "." + path
      f(config,fullPath) match {
        // Any failure, whether the entry is missing or has the wrong type, yields the default;
        // because the by-name default is stored once, the value logged is the value returned.
        case Failure(_)=>
          val _default = default
          logger.info(s"Failed reading config entry for $fullPath, assuming default ${_default}")
          _default
        case Success(entry) =>
          logger.debug(s"Read config entry: $fullPath = $entry")
          entry
      }
    }
  }

  protected[this] abstract class Namespace(name:String) extends RootNamespace(name)(RootAccessToken) with GetOrElse {
    /**
     * A nested namespace prefixes its parent's full name, so "db" declared inside "app" becomes
     * "app.db".
     */
    protected[this] abstract class Namespace(name:String) extends NamespacedConfig.this.Namespace(fullQualifiedNamespaceName+"."+name) with GetOrElse {
      require(name.nonEmpty, s"Empty name not allowed at name space: $fullQualifiedNamespaceName")
    }
  }

  protected[this] def config:Config

}
