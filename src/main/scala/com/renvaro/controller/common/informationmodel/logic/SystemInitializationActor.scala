package com.renvaro.controller.common.informationmodel.logic

import akka.actor._
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.utils.akka.AkkaLogging
import com.renvaro.controller.utils.logging.LoggerFactory

import scala.concurrent.duration.FiniteDuration

object SystemInitializationActor {

  sealed trait SystemState
  case object InitializingSystem extends SystemState
  //Steps in system init ordered default sequence
  case object StartingInternalSync               extends SystemState
  case object BuildingUnitModel                   extends SystemState
  case object StartingPersistence extends SystemState
  case object StartingEEPROMPersistence extends SystemState
  case object StartingLogic                     extends SystemState

  trait SystemConfig {
    /**
     * The default keeps only the argument and drops this config.
     */
    def merge(config:SystemConfig):SystemConfig = config
  }

  case object EmptyConfig extends SystemConfig {
    override def merge(config:SystemConfig):SystemConfig = config
  }

  /**
   * starters shrinks as starters terminate. When it is empty, completion stops this actor.
   */
  case class StateData(starters:Seq[ActorRef], currentConfig:SystemConfig,isSysInitialized:Boolean)

  //Actor messages
  sealed trait LifeCycleMessage
  case object InternalSyncInitialized                                        extends LifeCycleMessage
  case class  UnitModelDone(unitPath:Path)                                   extends LifeCycleMessage
  case class  AllUnitModelsReady(config:SystemConfig)                        extends LifeCycleMessage
  case class  UnitModelReady(config:SystemConfig)                            extends LifeCycleMessage
  case class  ImmediatePersistenceInitialized(config:SystemConfig,newDataBaseCreated:Boolean) extends LifeCycleMessage
  case object EEPROMPersistenceInitialized                                   extends LifeCycleMessage
  case object InitializationComplete                                         extends LifeCycleMessage
  /**Completed all major initialization steps, from now on no more init messages. */
  case object SystemInitialized                                              extends LifeCycleMessage
  /**Any initialization tasks that stashed messages until system fully initialized.
  * Actors should start processing stashed and new messages related to their operation.*/
  case object SystemReady                                                    extends LifeCycleMessage

}


/**Is used to trigger and coordinate different aspects of the initialization process.
  * To be independent from the exact set of initialization actors that are required
  * the special starter actors can be injected into the constructor.
  * The actor
  * <li>starts and supervises the special starter actors until they finish.
  * <li>moves trough different stages once all starters have either finished or have reached a step specific state.
  *
  * <p>After all starters are done in stopped the initializer stays active
  * to process any remaining Initialization messages which may be emitted in the last bit of log.
  * Some messages might also come in with a delay since certain operations like model building are done
  * asynchronously at some points.</p>
  * <p>Once no more messages are emitted a normal shutdown is performed.</p>
  *
  *
  */
class SystemInitializationActor(
                         namedStarterProps:Map[String,Props],
                         systemInitializationDuration:FiniteDuration,
                         waitForInitialSetup:Boolean=false
                         ) extends Actor
                                                                         with FSM[SystemInitializationActor.SystemState,SystemInitializationActor.StateData]
                                                                         with Stash with AkkaLogging{
  import com.renvaro.controller.common.informationmodel.logic.SystemInitializationActor._

  def this(starterProps:Seq[Props], systemInitializationDuration:FiniteDuration)(implicit loggerFactory: LoggerFactory) =
    // Starters are named by their position, as "0", "1" and so on, and waitForInitialSetup keeps
    // its default of false.
    this(starterProps.zipWithIndex.map { case (props, index) => index.toString -> props }.toMap, systemInitializationDuration)

  private[this] var initializationCompleteMessageSent:Boolean=false

  private def startTheStarters():Seq[ActorRef]={
    // Map keys keep child names distinct. An invalid name makes actorOf throw during construction.
    val starterActors = namedStarterProps map { case (name, props) =>
      context.actorOf(props, name) } toSeq;
    //Watch the starters so this actor can stop once they have all terminated.
    starterActors foreach context.watch
    starterActors
  }

  // Starters are created during construction. With waitForInitialSetup false, the system counts as
  // initialized from the start and InitializingSystem is skipped.
  startWith(StartingInternalSync, StateData(startTheStarters(),EmptyConfig,!waitForInitialSetup))

  when(StartingInternalSync){
    // SystemInitialized may arrive before InternalSyncInitialized. Recording it here lets the next
    // step skip InitializingSystem.
    case Event(SystemInitialized,d)=>
      stay() using d.copy(isSysInitialized=true)
    case Event(InternalSyncInitialized,StateData(current,_,isSysInitialized))=>
      current foreach (_ ! InternalSyncInitialized)
      goto(if(isSysInitialized) BuildingUnitModel else InitializingSystem)
  }

  when(InitializingSystem) {
    case Event(SystemInitialized,_) =>
      // Unstashed messages go back to the front of the mailbox, so they are handled in
      // BuildingUnitModel after this transition.
      unstashAll()
      goto(BuildingUnitModel)
    // Other lifecycle messages are held until SystemInitialized, then replayed in
    // BuildingUnitModel.
    case Event(msg:LifeCycleMessage,_)=>
      stash()
      stay()
  }

  when(BuildingUnitModel){
    case Event(done:UnitModelDone,d)=>{
      // Each UnitModelDone is forwarded without changing state. Only AllUnitModelsReady moves the
      // process on.
      d.starters foreach (_ ! done)
      stay() using d
    }//FIXME:IMPROVE Track done/ready etc
    case Event(msg:AllUnitModelsReady, d)=>{
      d.starters foreach (_ ! msg)
      goto(StartingPersistence) using d.copy(currentConfig = msg.config)
    }
  }

  when(StartingPersistence) {
    // The config carried by the message is ignored. Starters get the config stored from
    // AllUnitModelsReady.
    case Event(ImmediatePersistenceInitialized(_,newDataBaseFileCreated),StateData(current,config,_))=>
      current foreach (_ ! ImmediatePersistenceInitialized(config,newDataBaseFileCreated))
      goto(StartingEEPROMPersistence)
  }

  when(StartingEEPROMPersistence) {
    case Event(EEPROMPersistenceInitialized,StateData(current,_,_))=>
      current foreach (_ ! EEPROMPersistenceInitialized)
      unstashAll()
      goto(StartingLogic)
    // SystemReady or InitializationComplete arriving early is held here and replayed once
    // StartingLogic is entered.
    case Event(msg:LifeCycleMessage,_)=>
      stash()
      stay()
  }

    //FIXME:MAJOR Prevent the restart of the Actors within, since they don't really support restart,but only initial creation !!!!
  when(StartingLogic,stateTimeout = systemInitializationDuration) {//initializes asynchronous, but has to be entered FIRST in current impl in Test!!!
    // The actor stops on timeout only after InitializationComplete was handled and every starter
    // has terminated. Otherwise stay() re-arms the timeout, so the warnings repeat after each
    // quiet period.
    case Event(StateTimeout,StateData(current,_,_)) if initializationCompleteMessageSent =>
      if(current.nonEmpty) {//Filter here could help but isn't really the responsibility
        logger.error(s"System is fully initialized but " +
          s"there are still starter actors running." +
          s"Starter actors are supposed to stop when they are done. Offenders: " +current)
        //Maybe send poison pill???
      }//Instead of error this might be more likely case. The other all to shut down to quickly and regard that as no problem at all.
      else if(current.isEmpty) {
        logger.info(s"No more SystemInitialization messages after $systemInitializationDuration, stopping this actor")
        context.stop(self) //FIXME:Make configurable reguire dmanual shutdow UI is tooo slow
      }
      stay()
    case Event(StateTimeout,StateData(current,_,_)) =>
      if (current.nonEmpty) {
        logger.warn(s"No more SystemInitialization messages after $systemInitializationDuration, but no 'InitializationComplete' was yet received and there are still starter actors running: " + current)
      }
      else logger.warn(s"No more SystemInitialization messages after $systemInitializationDuration, InitializationComplete has not been received UI might be initializing too slow.")
      stay()
    case Event(SystemReady,d)=>{
      logger.info("System ready.")
      d.starters foreach (_ ! SystemReady)
      shutDownWhenLastOrContinue(ActorRef.noSender, d)
    }
    case Event(InitializationComplete,d) =>{
      logger.info("System initialization complete.")
      // This is set once and never reset, so later timeouts are allowed to stop the actor.
      initializationCompleteMessageSent=true //Prevent shutdown when no more init messages after UI is fully started
      d.starters foreach (_ ! InitializationComplete)
      shutDownWhenLastOrContinue(ActorRef.noSender, d)
    }
  }

  /**
   * Passing ActorRef.noSender removes no starter, so SystemReady and InitializationComplete only
   * stop this actor when no starters remain. A Terminated event removes exactly the stopped
   * starter.
   */
  private[this] def shutDownWhenLastOrContinue(starter:ActorRef,data:StateData)={
    val remaining =data.starters filterNot (_==starter)
    if(remaining.nonEmpty) {
      stay() using (data.copy(starters = remaining))
    }
    else {
      logger.info("No more starter actors after System init completion. Stopping this actor.")
      context.stop(self)
      stay()
    }
  }

  // This applies in every state, so if all starters stop before StartingLogic, this actor also
  // stops early.
  whenUnhandled {
    case Event(msg:Terminated, data) =>
      shutDownWhenLastOrContinue(msg.actor,data)
  }

  onTransition {
    case prev -> next =>
      logger.info(s"System initialization process moves from $prev to $next")
  }

}
