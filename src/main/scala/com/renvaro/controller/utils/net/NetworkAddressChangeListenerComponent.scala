package com.renvaro.controller.utils.net

import java.net.SocketException

import com.renvaro.controller.utils.akka.ActorSystemComponent
import com.renvaro.controller.utils.logging.DefaultLoggingComponent

import scala.concurrent.{ ExecutionContext, Future, SyncVar, blocking }
import akka.actor.{ Terminated, Actor, Props, ActorRef }
import com.renvaro.controller.utils.concurrent._

/**
 * Contains the dependencies and implementation for receiving notifications when the network changes.
 * Note: the implementation is considered incomplete and MUST be provided by the runtime Environment.
 */
trait NetworkAddressChangeListenerComponent extends DefaultLoggingComponent {
  this: ActorSystemComponent ⇒

  import NetworkAddressChangeListenerComponent._

  /**
   * The listener that sends the Map of InterfaceProperties to consumers when the network changes.
   * <p>
   * Must be overridden by the runtime environment implementation
   */
  protected[this] def networkChangeListener: NetworkAddressChangeListener =
    // The runtime environment has to override this. The default always throws.
    throw new UnsupportedOperationException("MUST be overridden by implementation.")

  /**
   * Registers client code to receive network change notifications
   */
  def registerNetworkChangeListener()

  /**
   * Removes client code so that it may no longer receive network change notifications
   */
  def unregisterNetworkChangeListener()

  protected[this] abstract class NetworkAddressChangeListener extends DefaultLogging {
    //**********************************************************************************************
    // PRIVATE STUFF
    //**********************************************************************************************
    // Guards concurrent access to the set of consumers
    private[this] val networkAddressConsumers = new SyncVar[Set[ActorRef]]()
    /**
     * Lookups block, so they run on their own dispatcher. That dispatcher must be configured under
     * DispatcherId.
     */
    private[this] implicit val exec: ExecutionContext = actorSystem.dispatchers.lookup(DispatcherId)
    private[this] val deathWatcher: ActorRef = actorSystem.actorOf(Props(new DeathWatcher))

    // The set must hold a value before any take(), or the first addConsumer would block forever.
    networkAddressConsumers.put(Set.empty)

    //**********************************************************************************************
    // METHODS
    //**********************************************************************************************

    /**
     * Adds a single ActorRef to the Set of consumers receiving updates when the network changes.
     */
    final def addConsumer(consumer: ActorRef) = {
      // take() empties the SyncVar until put() refills it, so take-then-put acts as a lock.
      // Concurrent add, remove and Terminated updates are applied one at a time.
      networkAddressConsumers.put(networkAddressConsumers.take() + consumer)
      // Watching the consumer lets DeathWatcher remove it when it terminates.
      deathWatcher ! ConsumerAdded(consumer)

      // A new consumer gets the current addresses at once instead of waiting for the next network
      // change. It may also receive a concurrent change update, in either order.
      withNetworkInterfaceFuture {
        interfaceProperties ⇒ 
          consumer ! AddressesUpdated(interfaceProperties)
      }
    }

    /**
     * Adds a Set of ActorRefs to the Set of consumers receiving updates when the network changes
     */
    final def addConsumers(newConsumers: Set[ActorRef]) = {
      networkAddressConsumers.put(networkAddressConsumers.take() ++ newConsumers)
      for (newConsumer ← newConsumers) {
        deathWatcher ! ConsumerAdded(newConsumer)
      }

      withNetworkInterfaceFuture {
        interfaceProperties ⇒
          // Only the newly added consumers are sent the snapshot. Existing consumers are not
          // notified again.
          for (consumer ← newConsumers) {
            consumer ! AddressesUpdated(interfaceProperties)
          }
      }
    }

    /**
     * Removes an ActorRef from the Set of consumers receiving updates when the network changes
     */
    final def removeConsumer(consumer: ActorRef) = {
      networkAddressConsumers.put(networkAddressConsumers.take() - consumer)
      // After unwatch, no Terminated message arrives for this consumer.
      deathWatcher ! ConsumerRemoved(consumer)
    }

    /**
     * Calls for the AddressesUpdated message to be dispatched to all consumers
     */
    final protected[this] def onNetworkChanged() = {
      withNetworkInterfaceFuture {
        interfaceProperties ⇒
          // get reads the current set without emptying it. It waits only while another update
          // holds the value.
          for (consumer ← networkAddressConsumers.get) {
            consumer ! AddressesUpdated(interfaceProperties)
          }
      }
    }

    /** 
     * Executes the work to be done when network interfaces are retrieved; a failure
     * to retrieve them is logged
     * @param block The execution block to run when the network interfaces are retrieved
     */
    private[this] def withNetworkInterfaceFuture(block: (Map[String, NetworkUtils.InterfaceProperties]) ⇒ Unit) = {
      networkInterfacesFuture().onSuccessWithFailureOrUnhandledSuccessLogged("Unable to retrieve network interface properties.") {
        case interfaceProperties ⇒ block(interfaceProperties)
      }
    }
    
    /**
     * Retrieves network interface information asynchronously
     * @return a future containing the network interface information
     */
    protected[this] def networkInterfacesFuture(): Future[Map[String, NetworkUtils.InterfaceProperties]] = {
      Future {
        blocking {
          try {
            NetworkUtils.interfacePropertiesLookup
          } catch {
            // Only SocketException falls back to a localhost-only map. Other exceptions fail the
            // future, and the handler above logs them.
            case ex: SocketException ⇒ {
              logger.error("Unable to determine network interfaces.", ex)
              Map(LocalHostName -> LocalHostProperties)
            }
          }
        }
      }
    }

    /**
     * An Actor that watches consumers and removes them from the networkAddressConsumers Set if they are terminated.
     */
    private[this] class DeathWatcher() extends Actor {
      def receive = {
        case ConsumerAdded(newConsumer: ActorRef) ⇒ context.watch(newConsumer)
        case ConsumerRemoved(removedConsumer: ActorRef) ⇒ context.unwatch(removedConsumer)
        // Uses the same take/put guard, so a dead consumer is dropped without losing a concurrent
        // add or remove.
        case Terminated(consumer) ⇒ networkAddressConsumers.put(networkAddressConsumers.take - consumer)
      }
    }
  }
}
object NetworkAddressChangeListenerComponent {
  private case class ConsumerAdded(consumer: ActorRef)
  private case class ConsumerRemoved(consumer: ActorRef)
  private val DispatcherId = "com.renvaro.controller.utils.net.interfaceInfoDispatcher"
  val LocalHostName = "localhost"
  val LocalHostProperties = new NetworkUtils.InterfaceProperties(ipv4Addresses = Seq("127.0.0.1"))
}  
    
    

/**
  * A message that contains the addresses associated with a set of named interfaces
  * @param interfaces a map of interface names with the addresses bound to it
  */
case class AddressesUpdated(interfaces: Map[String, NetworkUtils.InterfaceProperties])
