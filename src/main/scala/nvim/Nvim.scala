package nvim

import nvim.util._

import java.io.File

/**
 * provides `nvim` datastructure with methods a user can
 * operate on.
 */
class Nvim(protected[nvim] val nvimLoop: NvimLoop) {

  /** terminates the client event-loop */
  @inline def disConnect(): Unit = nvimLoop.stop()

  /**
   * custom api for calling any Neovim API function by name.
   *
   * The request is sent through the client event-loop and the
   * response is passed on to `handler`.
   *
   * @param nvimFunction String name of api function.
   * @param params Arguments of the API function being called.
   */
  def unsafeApiFunctionCall[T](nvimFunction: String, params: Arg[T], handler: ResponseMessage[_] => Unit): Unit = {
    // The request carries a function of (id, channel) rather than a finished call, so the caller
    // never picks a message id; whoever runs the function supplies both. The result reaches only
    // `handler`, never the Unit return value.
    val req = ClientRequest((id, channel) => channel.unsafeApiFunctionCall(id, nvimFunction, params), handler)
    nvimLoop.nvimActorHandler ! req
  }

  def run(command: String, handler: ResponseMessage[_] => Unit): Unit = {
    val req = ClientRequest((id, channel) => channel.run(id, command), handler)
    nvimLoop.nvimActorHandler ! req
  }

  def get(command: String, handler: ResponseMessage[_] => Unit): Unit = {
    val req = ClientRequest((id, channel) => channel.get(id, command), handler)
    nvimLoop.nvimActorHandler ! req
  }

  def setOption[T: NType](optionName: String, value: T, handler: ResponseMessage[_] => Unit): Unit = {
    val req = ClientRequest((id, channel) => channel.setOption(id, optionName, value), handler)
    nvimLoop.nvimActorHandler ! req
  }

  def getOption(optionName: String, handler: ResponseMessage[_] => Unit): Unit = {
    val req = ClientRequest((id, channel) => channel.getOption(id, optionName), handler)
    nvimLoop.nvimActorHandler ! req
  }

  def callFunction[T: NType](name: String, params: Arg[T], handler: ResponseMessage[_] => Unit): Unit = {
    // The arguments are turned into a Vector before the call.
    val req = ClientRequest((id, channel) => channel.callFunction(id, name, params.toVector), handler)
    nvimLoop.nvimActorHandler ! req
  }

  def getCurrentLine(handler: ResponseMessage[_] => Unit): Unit = {
    val req = ClientRequest((id, channel) => channel.getCurrentLine(id), handler)
    nvimLoop.nvimActorHandler ! req
  }

  def removeCurrentLine(handler: ResponseMessage[_] => Unit): Unit = {
    val req = ClientRequest((id, channel) => channel.removeCurrentLine(id), handler)
    nvimLoop.nvimActorHandler ! req
  }

  def setCurrentLine(content: String, handler: ResponseMessage[_] => Unit): Unit = {
    val req = ClientRequest((id, channel) => channel.setCurrentLine(id, content), handler)
    nvimLoop.nvimActorHandler ! req
  }

  def writeError(message: String, handler: ResponseMessage[_] => Unit): Unit = {
    val req = ClientRequest((id, channel) => channel.writeError(id, message), handler)
    nvimLoop.nvimActorHandler ! req
  }

  def writeErrorLine(message: String, handler: ResponseMessage[_] => Unit): Unit = {
    val req = ClientRequest((id, channel) => channel.writeErrorLine(id, message), handler)
    nvimLoop.nvimActorHandler ! req
  }

  def eval(expression: String, handler: ResponseMessage[_] => Unit): Unit = {
    val req = ClientRequest((id, channel) => channel.eval(id, expression), handler)
    nvimLoop.nvimActorHandler ! req
  }

  def getVar(varName: String, handler: ResponseMessage[_] => Unit): Unit = {
    val req = ClientRequest((id, channel) => channel.getVar(id, varName), handler)
    nvimLoop.nvimActorHandler ! req
  }

  def getVVar(varName: String, handler: ResponseMessage[_] => Unit): Unit = {
    val req = ClientRequest((id, channel) => channel.getVVar(id, varName), handler)
    nvimLoop.nvimActorHandler ! req
  }

  def setVar[T: NType](varName: String, value: T, handler: ResponseMessage[_] => Unit): Unit = {
    val req = ClientRequest((id, channel) => channel.setVar(id, varName, value), handler)
    nvimLoop.nvimActorHandler ! req
  }

  def removeVar(varName: String, handler: ResponseMessage[_] => Unit): Unit = {
    val req = ClientRequest((id, channel) => channel.removeVar(id, varName), handler)
    nvimLoop.nvimActorHandler ! req
  }

  def input(keys: String, handler: ResponseMessage[_] => Unit): Unit = {
    val req = ClientRequest((id, channel) => channel.input(id, keys), handler)
    nvimLoop.nvimActorHandler ! req
  }

  def feedKeys(keys: String, mode: NvimMode, escapeCSI: Boolean, handler: ResponseMessage[_] => Unit): Unit = {
    val req = ClientRequest((id, channel) => channel.feedKeys(id, keys, mode, escapeCSI), handler)
    nvimLoop.nvimActorHandler ! req
  }

  def print(message: String, handler: ResponseMessage[_] => Unit): Unit = {
    val req = ClientRequest((id, channel) => channel.print(id, message), handler)
    nvimLoop.nvimActorHandler ! req
  }

  def setCurrentDirectory(path: String, handler: ResponseMessage[_] => Unit): Unit = {
    val req = ClientRequest((id, channel) => channel.setCurrentDirectory(id, path), handler)
    nvimLoop.nvimActorHandler ! req
  }

  def getCurrentBuffer(handler: ResponseMessage[_] => Unit): Unit = {
    val req = ClientRequest((id, channel) => channel.getCurrentBuffer(id), handler)
    nvimLoop.nvimActorHandler ! req
  }

  def getCurrentWindow(handler: ResponseMessage[_] => Unit): Unit = {
    val req = ClientRequest((id, channel) => channel.getCurrentWindow(id), handler)
    nvimLoop.nvimActorHandler ! req
  }

  def getCurrentTab(handler: ResponseMessage[_] => Unit): Unit = {
    // This forwards to `getCurrentTabPage`. `listTabs` likewise forwards to `listTabPages`.
    val req = ClientRequest((id, channel) => channel.getCurrentTabPage(id), handler)
    nvimLoop.nvimActorHandler ! req
  }

  /**
   * All calls share one argument type T. Each call's arguments are turned into a Vector, and the
   * order of `calls` is kept.
   */
  def callManyAtomically[T](calls: Vector[(String, Arg[T])], handler: ResponseMessage[_] => Unit): Unit = {
    val req = ClientRequest(
      (id, channel) => channel.callManyAtomically(
        id, calls.map(c => (c._1, c._2.toVector))
      ), handler)
    nvimLoop.nvimActorHandler ! req
  }

  def listBuffers(handler: ResponseMessage[_] => Unit): Unit = {
    val req = ClientRequest((id, channel) => channel.listBuffers(id), handler)
    nvimLoop.nvimActorHandler ! req
  }

  def listRuntimePaths(handler: ResponseMessage[_] => Unit): Unit = {
    val req = ClientRequest((id, channel) => channel.listRuntimePaths(id), handler)
    nvimLoop.nvimActorHandler ! req
  }

  def listWindows(handler: ResponseMessage[_] => Unit): Unit = {
    val req = ClientRequest((id, channel) => channel.listWindows(id), handler)
    nvimLoop.nvimActorHandler ! req
  }

  def displayCellCountOf(text: String, handler: ResponseMessage[_] => Unit): Unit = {
    val req = ClientRequest((id, channel) => channel.displayCellCountOf(id, text), handler)
    nvimLoop.nvimActorHandler ! req
  }

  def listTabs(handler: ResponseMessage[_] => Unit): Unit = {
    val req = ClientRequest((id, channel) => channel.listTabPages(id), handler)
    nvimLoop.nvimActorHandler ! req
  }

  def replaceTermCodes(str: String, from: Int, doLt: Boolean, special: Boolean, handler: ResponseMessage[_] => Unit): Unit = {
    val req = ClientRequest((id, channel) => channel.replaceTermCodes(id, str, from, doLt, special), handler)
    nvimLoop.nvimActorHandler ! req
  }

  def subscribe(event: NeovimEvent, handler: ResponseMessage[_] => Unit): Unit = {
    val req = ClientRequest((id, channel) => channel.subscribe(id, event), handler)
    nvimLoop.nvimActorHandler ! req
  }

  def unsubscribe(event: NeovimEvent, handler: ResponseMessage[_] => Unit): Unit = {
    val req = ClientRequest((id, channel) => channel.unsubscribe(id, event), handler)
    nvimLoop.nvimActorHandler ! req

  }

  def getApiInfo(handler: ResponseMessage[_] => Unit): Unit = {
    val req = ClientRequest((id, channel) => channel.getApiInfo(id), handler)
    nvimLoop.nvimActorHandler ! req

  }

}

object Nvim {

  /**
   * This always returns Some with an error carrying the request's own messageId. Neovim still gets
   * a reply to every request when no custom handler is given.
   */
  private def defaultRequestHandler(msg: RequestMessage): Option[ResponseMessage[_]] = {
    Some(ErrorMessage(msg.messageId, "Can't handle request message!", None))
  }

  /**
   * connects the client event-loop (using socket) to the
   * neovim process, and then returns the `nvim` data
   * structure operate on.
   * @param file `java.io.File` instance of the neovim socket
   *             over which the msgpack communication between
   *             client and neovim is made.
   * @param requestHandler The event-loop enables clients handle
   *                       server rpc-requests to the client from neovim.
   *                       Pass in a custom `requestHandler:
   *                       RequestMessage => Option[ResponseMessage]`
   *                       to handle messages in a custom way, say when a
   *                       handler written in a plugin would be called
   * @return an `Either[Throwable, Nvim]` representing either the failure
   *         to connect the client to Nvim process, or the reference to the
   *         Neovim refernce to operate on ...
   */
  def connect(
               file: File,
               requestHandler: RequestMessage => Option[ResponseMessage[_]]
             ): Either[Throwable, Nvim] = {

    // Every failure, including a failure to open the channel, is returned as Left. Nothing is
    // thrown to the caller.
    try {

      val conn = NvimFunctionChannel(file) match {
        case Right(conn) => conn
        // The Left is rethrown so the single catch below turns it back into Left, the same way as
        // errors from building the loop or thread.
        case Left(err) => throw err
      }

      // The loop and the Nvim instance exist before the reader thread starts, so any message read
      // at once already has its actor handler to go to.
      val loop = new NvimLoop(conn)
      val n = new Nvim(loop)
      val loopThread = createLoopThread(loop, requestHandler, n)

      // Right is returned only after the thread has started. Its `n` is the same instance passed
      // to the loop thread.
      loopThread.start()
      Right(n)
    } catch {
      case ex: Throwable => Left(ex)
    }
  }

  /**
   * This is the path-based overload. When no handler is given, `defaultRequestHandler` answers
   * every request from Neovim with an error.
   */
  def connect(
               filePath: String,
               requestHandler: RequestMessage => Option[ResponseMessage[_]] = defaultRequestHandler _
             ): Either[Throwable, Nvim] = {
    connect(new File(filePath), requestHandler)
  }

  // Something to startoff the eventloop wrapped in a thread.
  private def createLoopThread(
                                loop: NvimLoop,
                                requestHandler: RequestMessage => Option[ResponseMessage[_]],
                                n: Nvim
                              ) = {
    new Thread {
      override def run: Unit = {
        // `isRunning` is checked once per pass, before each read. A stop therefore takes effect
        // only after the current `Message.from` call returns.
        while (loop.isRunning.get()) {
          try {
            Message.from(loop.nvimFnChannel) match {
              // Requests coming from Neovim are wrapped with `requestHandler` in a ServerRequest
              // so the actor can run it and answer. Every other decoded message, such as a
              // response to one of our calls, is forwarded unchanged.
              case Right(message: RequestMessage) =>
                // reDirect to requestMsg handler
                loop.nvimActorHandler ! ServerRequest(message, requestHandler)
              case Right(msg) =>
                loop.nvimActorHandler ! msg
              // A message that fails to decode is only printed. The loop keeps reading, so one bad
              // message does not end the connection.
              case Left(err) => err.printStackTrace()
            }
          } catch {
            // Message.from throws NvimException only when the connection is closed or its stream
            // has ended; nothing more can come, so the loop is stopped.
            case _: NvimException => loop.stop()
            // Any other Throwable from reading or forwarding is caught here so the loop thread
            // keeps running.
            case ex: Throwable =>
              println("And error happened in the event loop:")
              ex.printStackTrace()
          }
        }
      }
    }
  }
}
