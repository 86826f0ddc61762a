package nvim

import java.nio.file.{Files, Path}
import java.util.concurrent.{CountDownLatch, TimeUnit}
import java.util.concurrent.atomic.AtomicReference

import org.junit.jupiter.api.{AfterAll, BeforeAll, TestInstance}
import org.junit.jupiter.api.Assertions.assertTrue

/** Starts a real headless Neovim on a temporary socket for each test class and connects to it. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
abstract class NvimFixture {
  var socket: Path = _
  var process: Process = _
  var nvim: Nvim = _

  /** Overridden by a test class that answers Neovim's requests itself. */
  def requestHandler: RequestMessage => Option[ResponseMessage[_]] = null

  @BeforeAll def startNvim(): Unit = {
    socket = Files.createTempDirectory("nvim-scala").resolve("nvim.sock")
    process = new ProcessBuilder("nvim", "--headless", "--clean", "--listen", socket.toString)
      .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
    val deadline = System.currentTimeMillis + 10000
    while (!Files.exists(socket) && System.currentTimeMillis < deadline) Thread.sleep(20)
    val connected =
      if (requestHandler == null) Nvim.connect(socket.toString)
      else Nvim.connect(socket.toFile, requestHandler)
    nvim = connected.fold(throw _, identity)
  }

  @AfterAll def stopNvim(): Unit = {
    nvim.disConnect()
    process.destroy()
    process.waitFor(10, TimeUnit.SECONDS)
  }

  /** Makes one call and waits for its answer. */
  def await(call: (ResponseMessage[_] => Unit) => Unit): ResponseMessage[_] = {
    val latch = new CountDownLatch(1)
    val answer = new AtomicReference[ResponseMessage[_]]()
    call { msg => answer.set(msg); latch.countDown() }
    assertTrue(latch.await(5, TimeUnit.SECONDS), "no answer in time")
    answer.get
  }

  /** The payload of a call that must succeed. */
  def value(call: (ResponseMessage[_] => Unit) => Unit): Any = await(call) match {
    case err: ErrorMessage => throw new AssertionError(s"call failed: $err")
    case msg => msg.msgContent
  }

  def handle(call: (ResponseMessage[_] => Unit) => Unit): Handle = value(call).asInstanceOf[Handle]
}
