/*
 * Exercises the whole client against the fixture's Neovim. That Neovim is connected through the
 * requestHandler defined here, so rpcrequest calls that Neovim makes back into the client get
 * answered. channelOf takes a connection's channel id from the first element of getApiInfo, and
 * the tests insert it into rpcrequest and chanclose expressions. Most tests block on each call,
 * but answersCallsMadeInARow and the handler in answersRequestsFromNeovim make calls without
 * waiting and collect the replies in concurrent maps keyed by call number. Extra connections to
 * the same socket are disconnected before their test returns.
 */
package nvim

import java.nio.file.{Files, Paths}
import java.util.concurrent.{ConcurrentHashMap, CountDownLatch, TimeUnit}

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions._

import util.NvimFunctionChannel

/** One test a job of the client as a whole, against a real headless Neovim. */
class NvimTest extends NvimFixture {

  /**
   * "add" is answered under the request's own id. "fail" throws so that the error path of a
   * throwing handler gets tested. Anything else returns None, and the tests expect a NullMessage
   * reply for it.
   */
  override def requestHandler: RequestMessage => Option[ResponseMessage[_]] = {
    case RequestMessage(id, Vector("add", a: Int, b: Int)) => Some(IntMessage(id, a + b))
    case RequestMessage(_, Vector("fail")) => throw NvimException("can't add")
    case _ => None
  }

  def channelOf(client: Nvim): Any = value(client.getApiInfo(_)).asInstanceOf[Vector[Any]](0)

  @Test def connects(): Unit = {
    val other = Nvim.connect(socket.toString).fold(throw _, identity)
    // The reply to a new client's first call is expected to carry id 1, so ids are counted per
    // connection.
    assertEquals(IntMessage(1, 4), await(other.eval("2 + 2", _)))
    other.disConnect()
    // A socket path that doesn't exist gives a Left instead of an exception.
    assertTrue(Nvim.connect(socket.getParent.resolve("missing.sock").toString).isLeft)

    // This builds /tmp/nvim<code>/0 as a link to the real socket, the layout NvimFunctionChannel
    // is given here with isCode = true. The channel is closed straight away, and the link and
    // directory are removed even if opening it fails.
    val code = s"scala${ProcessHandle.current.pid}"
    val dir = Files.createDirectories(Paths.get(s"/tmp/nvim$code"))
    val link = Files.createSymbolicLink(dir.resolve("0"), socket)
    try NvimFunctionChannel(code, isCode = true).fold(throw _, _.close())
    finally { Files.delete(link); Files.delete(dir) }
  }

  @Test def runsCommandsAndCapturesOutput(): Unit = {
    // run is answered with a NullMessage, while get returns the command's output as a string.
    assertTrue(await(nvim.run("let g:ran = 'yes'", _)).isInstanceOf[NullMessage])
    assertEquals("yes", value(nvim.get("echo g:ran", _)))
  }

  @Test def evaluatesAndCallsFunctions(): Unit = {
    assertEquals(6, value(nvim.eval("2 * 3", _)))
    // The $ chain gives ["%d-%s", 7, "x"] in the order written, so printf returns "7-x".
    assertEquals("7-x", value(nvim.callFunction("printf", "%d-%s" $ ArgNil[String]() $ 7 $ "x", _)))
  }

  @Test def callsApiFunctionsByName(): Unit = {
    assertEquals("4", value(nvim.unsafeApiFunctionCall("nvim_call_function", "printf" $ Vector[Any]("%d", 4), _)))
    val calls = Vector(("nvim_eval", "1 + 2" $ ArgNil[String]()), ("nvim_strwidth", "abcd" $ ArgNil[String]()))
    // The reply is [results, error]: nvim_eval of "1 + 2" gives 3, nvim_strwidth of "abcd" gives
    // 4, and the null means no call failed.
    assertEquals(Vector(Vector(3, 4), null), value(nvim.callManyAtomically(calls, _)))
  }

  @Test def setsAndReadsVariables(): Unit = {
    value(nvim.setVar("answer", 42, _))
    assertEquals(42, value(nvim.getVar("answer", _)))
    value(nvim.removeVar("answer", _))
    assertTrue(await(nvim.getVar("answer", _)).isInstanceOf[ErrorMessage])
    assertEquals(0, value(nvim.getVVar("count", _)))
  }

  @Test def setsAndReadsOptions(): Unit = {
    value(nvim.setOption("tabstop", 3, _))
    assertEquals(3, value(nvim.getOption("tabstop", _)))
  }

  @Test def editsTheCurrentLine(): Unit = {
    value(nvim.setCurrentLine("hello", _))
    assertEquals("hello", value(nvim.getCurrentLine(_)))
    value(nvim.removeCurrentLine(_))
    assertEquals("", value(nvim.getCurrentLine(_)))
  }

  @Test def writesMessages(): Unit = {
    value(nvim.print("out\n", _))
    value(nvim.writeError("err", _))
    value(nvim.writeErrorLine("line", _))
    // Each write's text is expected to join in :messages as "errline", so writeError adds no line
    // break before writeErrorLine's text.
    assertTrue(value(nvim.get("messages", _)).toString.contains("errline"))
  }

  @Test def sendsKeys(): Unit = {
    value(nvim.run("enew!", _))
    // The reply 9 is the length of "ifoo<Esc>" as written, nine characters.
    assertEquals(9, value(nvim.input("ifoo<Esc>", _)))
    val esc = value(nvim.replaceTermCodes("<Esc>", 1, true, true, _))
    assertEquals("\u001b", esc)
    // The escape byte from replaceTermCodes is sent raw. The keys can take effect after the call
    // returns, so the line is polled for up to five seconds.
    value(nvim.feedKeys(s"Abar$esc", NvimMode.normal, false, _))
    val deadline = System.currentTimeMillis + 5000
    while (value(nvim.getCurrentLine(_)) != "foobar" && System.currentTimeMillis < deadline) Thread.sleep(20)
    assertEquals("foobar", value(nvim.getCurrentLine(_)))
  }

  @Test def readsEditorState(): Unit = {
    value(nvim.setCurrentDirectory(socket.getParent.toString, _))
    // The expected path goes through toRealPath, so a link in the temporary directory's path
    // doesn't make the two differ.
    assertEquals(socket.getParent.toRealPath().toString, value(nvim.eval("getcwd()", _)))
    assertEquals(0, handle(nvim.getCurrentBuffer(_)).extensionType)
    assertEquals(1, handle(nvim.getCurrentWindow(_)).extensionType)
    assertEquals(2, handle(nvim.getCurrentTab(_)).extensionType)
    for (list <- Seq(nvim.listBuffers _, nvim.listWindows _, nvim.listTabs _))
      assertFalse(value(list(_)).asInstanceOf[Vector[Handle]].isEmpty)
    assertTrue(value(nvim.listRuntimePaths(_)).asInstanceOf[Vector[Any]].contains("/usr/share/nvim/runtime"))
    // Each of the two wide characters takes two display cells, giving 4.
    assertEquals(4, value(nvim.displayCellCountOf("日本", _)))
    val info = value(nvim.getApiInfo(_)).asInstanceOf[Vector[Any]]
    assertTrue(info(1).asInstanceOf[Map[Any, Any]].contains("functions"))
  }

  @Test def subscribesToEvents(): Unit = {
    value(nvim.subscribe(NeovimEvent.BufEnter, _))
    // The notification gets no reply of its own, so the eval of "8" checks that the connection
    // still pairs replies with calls after it.
    value(nvim.eval("rpcnotify(0, 'BufEnter', 1)", _))
    assertEquals(8, value(nvim.eval("8", _)))
    value(nvim.unsubscribe(NeovimEvent.BufEnter, _))
  }

  @Test def answersRequestsFromNeovim(): Unit = {
    val channel = channelOf(nvim)
    // Neovim calls back into this client with 'add', 2, 3, and the handler's answer of 5 becomes
    // the result of rpcrequest.
    assertEquals(5, value(nvim.eval(s"rpcrequest($channel, 'add', 2, 3)", _)))
    assertTrue(await(nvim.eval(s"rpcrequest($channel, 'other')", _)).isInstanceOf[NullMessage])

    val other = Nvim.connect(socket.toString).fold(throw _, identity)
    // The second client was connected without a handler, so its request comes back as an error.
    await(nvim.eval(s"rpcrequest(${channelOf(other)}, 'add', 2, 3)", _)) match {
      case ErrorMessage(_, error, _) => assertTrue(error.contains("Can't handle request message!"), error)
      case msg => fail(s"expected an error, got $msg")
    }
    other.disConnect()
    // An exception thrown by the handler turns into an error reply that carries its message.
    await(nvim.eval(s"rpcrequest($channel, 'fail')", _)) match {
      case ErrorMessage(_, error, _) => assertTrue(error.contains("can't add"), error)
      case msg => fail(s"expected an error, got $msg")
    }

    // Calls made while Neovim's request (id 1) is answered don't take the id of the call still waiting.
    val inner = new ConcurrentHashMap[Int, ResponseMessage[_]]()
    var caller: Nvim = null
    // caller is read inside its own handler, which runs only after connect has returned and the
    // var is assigned.
    caller = Nvim.connect(socket.toFile, { _ =>
      for (i <- 1 to 10) caller.eval(s"$i", inner.put(i, _))
      None
    }).fold(throw _, identity)
    val callerChannel = channelOf(caller)
    for (_ <- 1 to 4) value(caller.eval("0", _))
    // While this eval waits, the handler makes ten calls without waiting and stores each reply
    // under its loop index. If a reply were matched to the wrong call, it would show up as a wrong
    // value at the check below.
    assertTrue(await(caller.eval(s"rpcrequest($callerChannel, 'calls')", _)).isInstanceOf[NullMessage])
    // This call is expected to be answered after the ten inner calls, so their replies are in the
    // map by the time they are read.
    value(caller.eval("0", _))
    for (i <- 1 to 10) assertEquals(i, inner.get(i).msgContent)
    caller.disConnect()
  }

  @Test def disconnects(): Unit = {
    val other = Nvim.connect(socket.toString).fold(throw _, identity)
    value(other.eval("1", _))
    other.disConnect()
    // After the pause, a call on the closed client is expected to answer with an ErrorMessage
    // instead of hanging.
    Thread.sleep(500)
    assertTrue(await(other.eval("1", _)).isInstanceOf[ErrorMessage])

    // A connection that Neovim closes stops its loop.
    val closed = Nvim.connect(socket.toString).fold(throw _, identity)
    value(nvim.run(s"call chanclose(${channelOf(closed)})", _))
    val deadline = System.currentTimeMillis + 5000
    while (closed.nvimLoop.isUp && System.currentTimeMillis < deadline) Thread.sleep(20)
    assertFalse(closed.nvimLoop.isUp)
  }

  @Test def answersCallsMadeInARow(): Unit = {
    val answers = new ConcurrentHashMap[Int, ResponseMessage[_]]()
    val latch = new CountDownLatch(50)
    // Fifty calls go out without waiting, and each callback stores its reply under its own i, so
    // the reply for i must be 2 * i.
    for (i <- 1 to 50) nvim.eval(s"$i * 2", { msg => answers.put(i, msg); latch.countDown() })
    assertTrue(latch.await(10, TimeUnit.SECONDS), s"only ${answers.size} of 50 answers")
    for (i <- 1 to 50) assertEquals(2 * i, answers.get(i).msgContent)
  }

  @Test def decodesEveryValue(): Unit = {
    assertEquals(-5, value(nvim.eval("-5", _)))
    assertEquals(-200, value(nvim.eval("-200", _)))
    assertEquals(Vector(1, -2), value(nvim.eval("[1, -2]", _)))
    // 70000 items is more than a 16-bit MessagePack array length can hold, so this exercises the
    // 32-bit header.
    assertEquals(70000, value(nvim.eval("range(70000)", _)).asInstanceOf[Vector[Any]].size)
    // 2147483648 is one past Int.MaxValue, so it is decoded as a LongMessage. withNewId(0) sets
    // the id to 0 so the whole message can be compared.
    assertEquals(LongMessage(0, 2147483648L), await(nvim.eval("2147483648", _)).withNewId(0))
    // Each element keeps its own width: the large values decode as Long while 1 stays an Int.
    assertEquals(Vector[Any](-3000000000L, 5000000000L, 1), value(nvim.eval("[-3000000000, 5000000000, 1]", _)))
    // The reply to a new connection's first call, a 2041-character string, is exactly 2048 bytes.
    val fresh = Nvim.connect(socket.toString).fold(throw _, identity)
    assertEquals(2041, value(fresh.eval("repeat('x', 2041)", _)).asInstanceOf[String].length)
    fresh.disConnect()
    assertEquals(FloatMessage(0, 1.5f), await(nvim.eval("1.5", _)).withNewId(0))
    assertEquals(BooleanMessage(0, true), await(nvim.eval("v:true", _)).withNewId(0))
    assertEquals(NullMessage(0), await(nvim.eval("v:null", _)).withNewId(0))
    // Nested values decode to Scala types: the map's list holds an Int, a Float, a String, a
    // Boolean and null.
    assertEquals(MapMessage(0, Map("a" -> Vector(-1, 2.5f, "s", false, null))),
      await(nvim.eval("{'a': [-1, 2.5, 's', v:false, v:null]}", _)).withNewId(0))
  }
}
