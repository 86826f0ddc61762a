/*
 * Wraps one window Handle of a running Nvim and turns each window operation into an asynchronous
 * request. Each method captures its arguments in a ClientRequest. The request's function, given a
 * request id and a channel, makes the matching channel call for this window. The request is then
 * sent to nvimActorHandler. No method returns a result; replies reach the caller only through the
 * handler passed in. The class keeps no mutable state of its own and needs no particular call
 * order.
 */
package nvim

import nvim.util.ClientRequest

case class Window(nvim: Nvim, window: Handle) {
  /**
   * Kept in a stable val so that the import below can bring the loop's members, including
   * nvimActorHandler, into scope.
   */
  private val nvimLoop: NvimLoop = nvim.nvimLoop
  import nvimLoop._

  def getVar(varName: String, handler: ResponseMessage[_] => Unit): Unit = {
    // The lambda is not run here: the channel call happens only when whoever processes the request
    // supplies an id and a channel, so getVar returns before any reply exists.
    val req = ClientRequest((id, channel) => channel.getWindowVar(id, this.window, varName), handler)
    // The message is sent with tell, so nothing is awaited and the handler is the only route for
    // the response.
    nvimActorHandler ! req
  }

  /**
   * The NType context bound requires an NType instance for T at the call site, and the closure
   * captures the value.
   */
  def setVar[T: NType](varName: String, value: T, handler: ResponseMessage[_] => Unit): Unit = {
    val req = ClientRequest((id, channel) => channel.setWindowVar(id, this.window, varName, value), handler)
    nvimActorHandler ! req
  }

  def removeVar(varName: String, handler: ResponseMessage[_] => Unit): Unit = {
    val req = ClientRequest((id, channel) => channel.removeWindowVar(id, this.window, varName), handler)
    nvimActorHandler ! req
  }

  def setOption[T: NType](optionName: String, value: T, handler: ResponseMessage[_] => Unit): Unit = {
    val req = ClientRequest((id, channel) => channel.setWindowOption(id, this.window, optionName, value), handler)
    nvimActorHandler ! req
  }

  def getOption(optionName: String, handler: ResponseMessage[_] => Unit): Unit = {
    val req = ClientRequest((id, channel) => channel.getWindowOption(id, this.window, optionName), handler)
    nvimActorHandler ! req
  }

  def setAsCurrent(handler: ResponseMessage[_] => Unit): Unit = {
    val req = ClientRequest((id, channel) => channel.setCurrentWindow(id, this.window), handler)
    nvimActorHandler ! req
  }

  def getBuffer(handler: ResponseMessage[_] => Unit): Unit = {
    val req = ClientRequest((id, channel) => channel.getBufferInWindow(id, this.window), handler)
    nvimActorHandler ! req
  }

  def getCursorPosition(handler: ResponseMessage[_] => Unit): Unit = {
    val req = ClientRequest((id, channel) => channel.getCursorPosition(id, this.window), handler)
    nvimActorHandler ! req
  }

  /**
   * Row and column are forwarded exactly as given, with no range check in this class.
   */
  def setCursorPosition(row: Int, column: Int, handler: ResponseMessage[_] => Unit): Unit = {
    val req = ClientRequest((id, channel) => channel.setCursorPosition(id, this.window, row, column), handler)
    nvimActorHandler ! req
  }

  def isValid(handler: ResponseMessage[_] => Unit): Unit = {
    val req = ClientRequest((id, channel) => channel.isWindowValid(id, this.window), handler)
    nvimActorHandler ! req
  }

  def getId(handler: ResponseMessage[_] => Unit): Unit = {
    // Issues getWindowNumber, so the handler receives what that call returns.
    val req = ClientRequest((id, channel) => channel.getWindowNumber(id, this.window), handler)
    nvimActorHandler ! req
  }

  def getTab(handler: ResponseMessage[_] => Unit): Unit = {
    val req = ClientRequest((id, channel) => channel.getTabPageOfWindow(id, this.window), handler)
    nvimActorHandler ! req
  }

  def getPositionInDisplayCells(handler: ResponseMessage[_] => Unit): Unit = {
    val req = ClientRequest((id, channel) => channel.getPositionOfWindowInDisplayCells(id, this.window), handler)
    nvimActorHandler ! req
  }

  def getHeight(handler: ResponseMessage[_] => Unit): Unit = {
    val req = ClientRequest((id, channel) => channel.getHeight(id, this.window), handler)
    nvimActorHandler ! req
  }

  /**
   * The height is passed through unchanged, and no bounds are enforced here.
   */
  def setHeight(height: Int, handler: ResponseMessage[_] => Unit): Unit = {
    val req = ClientRequest((id, channel) => channel.setHeight(id, this.window, height), handler)
    nvimActorHandler ! req
  }

  def getWidth(handler: ResponseMessage[_] => Unit): Unit = {
    val req = ClientRequest((id, channel) => channel.getWidth(id, this.window), handler)
    nvimActorHandler ! req
  }

  def setWidth(width: Int, handler: ResponseMessage[_] => Unit): Unit = {
    // Like setHeight, the width goes straight to the channel call.
    val req = ClientRequest((id, channel) => channel.setWidth(id, this.window, width), handler)
    nvimActorHandler ! req
  }
}
