package nvim

import java.util.concurrent.atomic.AtomicBoolean

import akka.actor.{ActorRef, ActorSystem, Props}
import com.typesafe.config.ConfigFactory
import util.{NvimActor, NvimFunctionChannel}

class NvimLoop(protected[nvim] val nvimFnChannel: NvimFunctionChannel){
  protected[nvim] val isRunning = new AtomicBoolean(true)
  // Daemonic, so a system still up after stop() does not keep the JVM running.
  protected[nvim] val actorSystem = ActorSystem("nvim-scala-actor-system",
    ConfigFactory.parseString("akka.daemonic = on").withFallback(ConfigFactory.load()))
  protected[nvim] val nvimActorHandler: ActorRef = actorSystem
    .actorOf(Props(new NvimActor(this)), name="nvimActorHandler")

  @inline
  def isUp = isRunning.get() // To check whether we should keep looping

  @inline
  def stop(): Unit = {
    // The farewell echo must go out before the channel is closed at the end. Clearing isRunning
    // ends loops that poll isUp. The actor stays up to answer later calls with an error.
    nvimFnChannel.run(0, "echom \"nvim-scala has quitted.\"")
    isRunning.set(false)
    nvimFnChannel.close()
  }
}
