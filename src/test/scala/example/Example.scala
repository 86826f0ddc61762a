package example

import java.util.concurrent.{CountDownLatch, TimeUnit}

import nvim._

/** Puts its arguments into the current buffer of a running Neovim, reads them back and evaluates one expression. */
object Example {
  def main(args: Array[String]): Unit = {
    if (args.isEmpty) {
      println("usage: Example <socket path> [line ...]")
      return
    }
    val nvim = Nvim.connect(args(0)).fold(err => sys.error(s"can't connect to ${args(0)}: $err"), identity)

    // Each call answers through its handler; wait for it before the next one.
    def await(call: (ResponseMessage[_] => Unit) => Unit): ResponseMessage[_] = {
      val latch = new CountDownLatch(1)
      var answer: ResponseMessage[_] = null
      call { msg => answer = msg; latch.countDown() }
      latch.await(5, TimeUnit.SECONDS)
      answer
    }

    val buffer = Buffer(nvim, await(nvim.getCurrentBuffer(_)).msgContent.asInstanceOf[Handle])
    println(s"setSlice: ${await(buffer.setSlice(0, -1, false, args.tail.toVector, _))}")
    println(s"getSlice: ${await(buffer.getSlice(0, -1, false, _))}")
    println(s"eval:     ${await(nvim.eval("line('$') * 10", _))}")
    nvim.disConnect()
  }
}
