package nvim

import java.util.concurrent.atomic.AtomicBoolean

import akka.actor.{ActorRef, ActorSystem, Props}
import util.{NvimActor, NvimFunctionChannel}

class NvimLoop(protected[nvim] val nvimFnChannel: NvimFunctionChannel){
  protected[nvim] val isRunning = new AtomicBoolean(true)
  protected[nvim] val actorSystem = ActorSystem("nvim-scala-actor-system")
  protected[nvim] val nvimActorHandler: ActorRef = actorSystem
    .actorOf(Props(new NvimActor(this)), name="nvimActorHandler")

  @inline
  def isUp = isRunning.get() // To check whether we should keep looping

  @inline
  def stop(): Unit = {
    // The farewell echo must go out before the channel is closed at the end. Clearing isRunning
    // ends loops that poll isUp.
    nvimFnChannel.run(0, "echom \"nvim-scala has quitted.\"")
    isRunning.set(false)
    actorSystem.terminate()
    nvimFnChannel.close()
  }
}
