package nvim

import util._

/**
 * Every method returns at once; the result only reaches the handler once the actor answers the
 * request.
 */
case class Tab(nvim: Nvim, tab: Handle){

  private val nvimLoop = nvim.nvimLoop

  /** Gets the number of tab. */
  def getId(handler: ResponseMessage[_] => Unit): Unit = {
    // The request id is not chosen here; the closure receives it, with the channel, when the actor
    // runs the request.
    val req = ClientRequest((id: Int, channel: NvimFunctionChannel) => channel.getNumberOfTab(id, tab), handler)
    nvimLoop.nvimActorHandler ! req
  }

  /** Checks whether tab is valid according to the current nvim
    * instance.
    */
  def isValid(handler: ResponseMessage[_] => Unit): Unit = {
    val req = ClientRequest((id: Int, channel: NvimFunctionChannel) => channel.isTabValid(id, tab), handler)
    nvimLoop.nvimActorHandler ! req
  }

  /** Gets the current window in tab */
  def getWindow(handler: ResponseMessage[_] => Unit): Unit = {
    val req = ClientRequest((id: Int, channel: NvimFunctionChannel) => channel.getWindowInTab(id, tab), handler)
    nvimLoop.nvimActorHandler ! req
  }

  /** Gets the windows in the tab. */
  def getWindows(handler: ResponseMessage[_] => Unit): Unit = {
    val req = ClientRequest((id: Int, channel: NvimFunctionChannel) => channel.listWindowsInTab(id, tab), handler)
    nvimLoop.nvimActorHandler ! req
  }

  /** Gets a tab variable. */
  def getVar(varName: String, handler: ResponseMessage[_] => Unit): Unit = {
    val req = ClientRequest((id: Int, channel: NvimFunctionChannel) => channel.getTabVar(id, tab, varName), handler)
    nvimLoop.nvimActorHandler ! req
  }

  /** Sets a tab-scoped (t:) variable */
  def setVar[T: NType](varName: String, value: T, handler: ResponseMessage[_] => Unit): Unit = {
    // The NType context bound must supply an instance for T, so only types that have one can be
    // stored.
    val req = ClientRequest((id: Int, channel: NvimFunctionChannel) => channel.setTabVar(id, tab, varName, value), handler)
    nvimLoop.nvimActorHandler ! req
  }

  /** Removes a tab-scoped (t:) variable */
  def removeVar(varName: String, handler: ResponseMessage[_] => Unit): Unit = {
    val req = ClientRequest((id: Int, channel: NvimFunctionChannel) => channel.removeTabVar(id, tab, varName), handler)
    nvimLoop.nvimActorHandler ! req
  }
}
