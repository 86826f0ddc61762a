/*
 * Checks rules the client keeps on its own, without Neovim's help, along with how Message decodes
 * raw frames and the order in which $ keeps arguments. The argument test expects each malformed
 * call to be refused locally, then checks that the connection still answers normally. bytes builds
 * MessagePack frames by hand so that Message can be fed exact input.
 */
package nvim

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions._
import org.msgpack.core.MessagePack

import util.Message

/** The rules the jobs rest on: argument checks, message decoding and argument order. */
class RulesTest extends NvimFixture {

  @Test def argumentChecksAnswerWithAnErrorAndSendNothing(): Unit = {
    val buffer = Buffer(nvim, handle(nvim.getCurrentBuffer(_)))
    val window = Window(nvim, handle(nvim.getCurrentWindow(_)))
    val tab = Tab(nvim, handle(nvim.getCurrentTab(_)))
    // Each entry is one call with a malformed argument, such as an empty name or command, an empty
    // or partly empty call list, a negative index, or the mark name '1'.
    val checked: Seq[(ResponseMessage[_] => Unit) => Unit] = Seq(
      nvim.run("", _), nvim.get("", _), nvim.eval("", _), nvim.setVar("", 1, _), nvim.getOption("", _),
      nvim.callFunction("", "a" $ ArgNil[String](), _), nvim.unsafeApiFunctionCall("", ArgNil[Int](), _),
      nvim.callManyAtomically(Vector.empty[(String, Arg[Int])], _),
      nvim.callManyAtomically(Vector(("nvim_eval", "1" $ ArgNil[String]()), ("", ArgNil[String]())), _),
      nvim.input("", _), nvim.setCurrentDirectory("", _),
      buffer.getLine(-1, _), buffer.setLine(-1, "x", _), buffer.removeLine(-1, _), buffer.setName("", _),
      buffer.getMark('1', _), buffer.highlight(0, "Comment", 0, -1, 2, _), buffer.clearHighlight(0, -1, 2, _),
      window.setCursorPosition(-1, 0, _), window.getVar("", _), tab.setVar("", 1, _))
    for (call <- checked) await(call) match {
      // An NvimException in the third field marks an error raised locally, as opposed to one
      // reported by Neovim.
      case ErrorMessage(_, _, Some(_: NvimException)) => ()
      case msg => fail(s"expected a local error, got $msg")
    }
    assertEquals(IntMessage(0, 3), await(nvim.eval("1 + 2", _)).withNewId(0))
  }

  def bytes(write: org.msgpack.core.MessageBufferPacker => Unit): Array[Byte] = {
    val packer = MessagePack.newDefaultBufferPacker()
    write(packer)
    packer.toByteArray
  }

  @Test def decodesOneMessage(): Unit = {
    val error = bytes { p =>
      // Type 1 is a response with id 7. Its error array [0, "boom"] is expected to become the text
      // "0, boom", and the result is nil.
      p.packArrayHeader(4).packInt(1).packInt(7)
      p.packArrayHeader(2).packInt(0).packString("boom").packNil()
    }
    assertEquals(Right(ErrorMessage(7, "0, boom")), Message(error))

    val request = bytes { p =>
      // Type 0 is a request with id 3. It is expected to decode with the method first, followed by
      // the params -2 and "x".
      p.packArrayHeader(4).packInt(0).packInt(3).packString("add")
      p.packArrayHeader(2).packInt(-2).packString("x")
    }
    assertEquals(Right(RequestMessage(3, Vector("add", -2, "x"))), Message(request))

    // A type 2 notification is expected to be refused by Message with a Left.
    val notification = bytes(_.packArrayHeader(3).packInt(2).packString("BufEnter").packArrayHeader(0))
    assertTrue(Message(notification).isLeft)
  }

  @Test def keepsArgumentsInTheOrderWritten(): Unit = {
    assertEquals(Vector(1, "a"), (1 $ "a").toVector)
    assertEquals(Vector(1, "a", true), (1 $ "a" $ true).toVector)
    // An ArgNil at the head adds nothing, so the remaining values appear in the order written.
    assertEquals(Vector("x", 2), ("x" $ ArgNil[String]() $ 2).toVector)
  }
}
