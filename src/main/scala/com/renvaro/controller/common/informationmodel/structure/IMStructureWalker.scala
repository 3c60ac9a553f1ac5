/*
 * Builds a tree of the information model by asking the root actor to browse a path. Domains it may
 * descend into go to traverseDeeper, which calls fDeepDomainInfo again for each child with one
 * less depth. It then drops children whose paths fail the permit check.
 */
package com.renvaro.controller.common.informationmodel.structure

import akka.actor.ActorRef
import scala.concurrent.ExecutionContext
import com.renvaro.controller.common.informationmodel.messages._
import akka.util.Timeout
import akka.pattern.ask
import scala.concurrent.Future
import com.renvaro.controller.utils.concurrent.CancellableFuture

object IMStructureWalker {

  def fDeepDomainInfo(path: Path, informationModelRoot: ActorRef, maxDepth: Option[Int] = None, pathPermittedCheck: (CanonicalPath => Boolean) = (cp: CanonicalPath) => true, isCancelled: () => Boolean = () => false)(implicit ec: ExecutionContext, informationModeAskTimeout: Timeout): Future[ItemNode] = {

    def fBrowse = (informationModelRoot ? AddressedV2(path.canonicalized, SessionData.defaultSystem, Browse)).mapTo[BrowseResponse]

    fBrowse.flatMap { response =>
      // Cancellation is only checked once the browse reply is back, so a request already sent
      // still runs; the failure then spreads up through every parent future.
      if (isCancelled()) {
        Future.failed(CancellableFuture.CancelException)
      } else {
        val canonicalPath = response.path.canonicalized
        response.itemInfo match {
          case info: VariableInfo[_] => Future.successful(VariableNode(canonicalPath, info))
          case info: DomainInfo => {
            // With maxDepth Some(1) the start domain is expanded and its children get Some(0), so
            // child domains come back shallow while child variables are still leaves.
            val doTraverse = maxDepth match {
              case Some(md) => md > 0 && pathPermittedCheck(canonicalPath)
              case None => pathPermittedCheck(canonicalPath)
            }
            if (doTraverse) {
              traverseDeeper(informationModelRoot, canonicalPath, info, maxDepth, pathPermittedCheck, isCancelled)
            } else {
              Future.successful(ShallowDomainNode(info.patternType, canonicalPath, info.description))
            }
          }
        }
      }
    }
  }

  private[this] def traverseDeeper(informationModelRoot: ActorRef, canonicalPath: Path, info: DomainInfo, maxDepth: Option[Int], pathPermittedCheck: CanonicalPath => Boolean, isCancelled: () => Boolean)(implicit ec: ExecutionContext, informationModeAskTimeout: Timeout): Future[DomainNode] = {
    // Children are browsed concurrently; if any one fails or its ask times out, fChildren fails
    // and so does this whole node.
    val fChildren = Future.traverse(info.children) { child =>
      fDeepDomainInfo(canonicalPath.append(child), informationModelRoot, maxDepth.map(_ - 1), pathPermittedCheck, isCancelled)
    }
    fChildren.map { children =>
      CompleteDomainNode(info.patternType, canonicalPath.canonicalized, info.description, children.filter(node => pathPermittedCheck(node.path)).to)
    }
  }

}
