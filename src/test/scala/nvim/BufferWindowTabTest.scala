/*
 * Drives the buffer, window and tab page wrappers against the fixture's live Neovim, checking that
 * what one call sets, the next call reads back. Each wrapper is built from a handle returned by
 * getCurrentBuffer, getCurrentWindow or getCurrentTab. value blocks until the reply arrives and
 * fails the test on an ErrorMessage, so await is used only where an error reply is the expected
 * outcome. All tests in the class share one editor, so changesAWindow first resets the layout it
 * depends on.
 */
package nvim

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions._

/** One test each for a buffer, a window and a tab page, against a real headless Neovim. */
class BufferWindowTabTest extends NvimFixture {

  @Test def editsABuffer(): Unit = {
    val buffer = Buffer(nvim, handle(nvim.getCurrentBuffer(_)))
    // The test expects an end of -1 to reach past the last line, so the three lines become the
    // whole buffer; the getSlice and the length of 3 confirm this.
    value(buffer.setSlice(0, -1, false, Vector("one", "two", "three"), _))
    assertEquals(Vector("one", "two", "three"), value(buffer.getSlice(0, -1, false, _)))
    assertEquals(3, value(buffer.getLength(_)))
    assertEquals("two", value(buffer.getLine(1, _)))
    value(buffer.setLine(1, "TWO", _))
    // After setLine(1) and removeLine(0), "one" is gone and what was index 1 becomes index 0,
    // which leaves ["TWO", "three"].
    value(buffer.removeLine(0, _))
    assertEquals(Vector("TWO", "three"), value(buffer.getSlice(0, -1, false, _)))

    value(buffer.setName("/tmp/nvim-scala-buffer.txt", _))
    assertEquals("/tmp/nvim-scala-buffer.txt", value(buffer.getName(_)))
    assertEquals(true, value(buffer.isValid(_)))
    value(buffer.setOption("shiftwidth", 5, _))
    assertEquals(5, value(buffer.getOption("shiftwidth", _)))
    value(nvim.run("call setpos(\"'a\", [0, 2, 3, 0])", _))
    assertEquals(Vector(2, 2), value(buffer.getMark('a', _)))
    value(buffer.setVar("seen", "yes", _))
    assertEquals("yes", value(buffer.getVar("seen", _)))
    value(buffer.removeVar("seen", _))
    // The read must fail once the variable is removed, so await is used instead of value, which
    // would throw on the ErrorMessage.
    assertTrue(await(buffer.getVar("seen", _)).isInstanceOf[ErrorMessage])
    value(buffer.setAsCurrent(_))

    val source = value(buffer.highlight(0, "Comment", 0, 0, 2, _)).asInstanceOf[Int]
    val marks = s"nvim_buf_get_extmarks(0, $source, 0, -1, {})"
    assertEquals(1, value(nvim.eval(s"luaeval('#vim.api.$marks')", _)))
    value(buffer.clearHighlight(source, 0, -1, _))
    assertEquals(0, value(nvim.eval(s"luaeval('#vim.api.$marks')", _)))
  }

  @Test def changesAWindow(): Unit = {
    value(nvim.run("only | enew! | call setline(1, ['a', 'bcd', 'e'])", _))
    val window = Window(nvim, handle(nvim.getCurrentWindow(_)))
    value(window.setVar("seen", 1, _))
    assertEquals(1, value(window.getVar("seen", _)))
    value(window.removeVar("seen", _))
    value(window.setOption("number", true, _))
    assertEquals(true, value(window.getOption("number", _)))
    // Handles are compared through their data as vectors because arrays compare by reference.
    assertEquals(handle(nvim.getCurrentBuffer(_)).data.toVector, handle(window.getBuffer(_)).data.toVector)
    value(window.setCursorPosition(2, 1, _))
    assertEquals(Vector(2, 1), value(window.getCursorPosition(_)))
    assertEquals(true, value(window.isValid(_)))
    assertEquals(1, value(window.getId(_)))
    // Extension type 2 marks a tab page handle, matching the 0/1/2 codes that NvimTest checks for
    // buffer, window and tab.
    assertEquals(2, handle(window.getTab(_)).extensionType)

    // After vsplit and then split, the test expects the original window to be window number 3 once
    // it is made current again.
    value(nvim.run("vsplit | split", _))
    value(window.setAsCurrent(_))
    assertEquals(3, value(nvim.eval("winnr()", _)))
    value(window.setWidth(20, _))
    assertEquals(20, value(window.getWidth(_)))
    value(window.setHeight(5, _))
    assertEquals(5, value(window.getHeight(_)))
    // win_screenpos counts from 1, so 1 is subtracted from each coordinate to give the zero-based
    // [row, col] that getPositionInDisplayCells is expected to return.
    assertEquals(value(nvim.eval("map(win_screenpos(0), 'v:val - 1')", _)), value(window.getPositionInDisplayCells(_)))
  }

  @Test def readsATabPage(): Unit = {
    // The new tab page has two windows after the split, which the count of 2 from getWindows
    // checks.
    value(nvim.run("tabnew | split", _))
    val tab = Tab(nvim, handle(nvim.getCurrentTab(_)))
    assertEquals(2, value(tab.getId(_)))
    assertEquals(true, value(tab.isValid(_)))
    assertEquals(handle(nvim.getCurrentWindow(_)).data.toVector, handle(tab.getWindow(_)).data.toVector)
    assertEquals(2, value(tab.getWindows(_)).asInstanceOf[Vector[Any]].size)
    value(tab.setVar("seen", 3, _))
    assertEquals(3, value(tab.getVar("seen", _)))
    value(tab.removeVar("seen", _))
    assertTrue(await(tab.getVar("seen", _)).isInstanceOf[ErrorMessage])
  }
}
