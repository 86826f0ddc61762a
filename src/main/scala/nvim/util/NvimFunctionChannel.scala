/*
 * Builds msgpack request messages for Neovim API functions, writes them to a Unix socket channel,
 * and reads whole msgpack values back from the same channel. Each public request method first
 * checks its arguments. It then lets call, or a hand-built packer, lay out the API name, the
 * caller-supplied message id and the parameters. The result goes to handle, which serialises it
 * and writes it. Failures from a check, from packing or from the write come back as
 * Some(exception) instead of being thrown, and None means the bytes were written. The companion
 * object opens the socket from a file path and reports connection failures as Left.
 */
package nvim.util

import java.io.File
import java.nio.ByteBuffer

import org.msgpack.core.{ MessageBufferPacker, MessagePack }

import jnr.unixsocket.{ UnixSocketAddress, UnixSocketChannel }

import nvim.{ Arg, Handle, NType, NvimException, NeovimEvent, NvimMode }

/**
 * Wraps one open socket channel. The request methods write to it, read pulls replies from it
 * through one shared unpacker, and close shuts it for both.
 */
class NvimFunctionChannel(val channel: UnixSocketChannel) {

    /**
     * Runs the by-name builder, so a check that throws inside it stops before anything is written.
     * On success the packer is closed, its bytes are wrapped and written in one channel.write
     * call, and None is returned. Any Throwable is caught and returned as Some: an NvimException
     * from a check, an error from rawPack, or an exception from the write.
     */
    private def handle(fn: => MessageBufferPacker): Option[Throwable] = {
        try {
            val msg = fn
            msg.close()
            channel.write(ByteBuffer.wrap(msg.toByteArray))
            None
        } catch {
            case ex: Throwable => Some(ex)
        }
    }

    /**
     * Starts a message through Message.create with the count of params, then packs each param in
     * order with RawPackHelper.rawPack, so the count given to create matches the number of values
     * that follow. For example, call(7, "nvim_buf_get_line", buf, 2) passes a count of 2 and then
     * packs buf followed by 2.
     */
    @inline private def call(msgId: Int, func: String, params: Any*): MessageBufferPacker = {
        val msg = Message create (msgId, func, params.size)
        params.foreach(RawPackHelper.rawPack(msg, _))
        msg
    }

    @inline
    def unsafeApiFunctionCall[T](msgId: Int, nvimFunction: String, params: Arg[T]): Option[Throwable] = {
        handle {
            if (nvimFunction.size < 1)
                throw NvimException("The length of the function's name can't be 0!")

            // The vector is built once, so its size given to Message.create and the values packed
            // after it agree.
            val vec = params.toVector
            val msg = Message create (msgId, nvimFunction, vec.size)
            vec.foreach(RawPackHelper.rawPack(msg, _))
            msg
        }
    }

    /**
     * Sends the text through nvim_command, and an empty command is rejected before any bytes are
     * written.
     */
    def run(msgId: Int, command: String) = handle {
        if (command.size == 0) throw NvimException("Can't execute empty commands!")
        call(msgId, "nvim_command", command)
    }

    /**
     * Same check as run, but the text goes through nvim_command_output.
     */
    def get(msgId: Int, command: String) = handle {
        if (command.size == 0) throw NvimException("Can't execute empty commands!")
        call(msgId, "nvim_command_output", command)
    }

    def listBuffers(msgId: Int) = handle { call(msgId, "nvim_list_bufs") }

    def length(msgId: Int, buffer: Handle) = handle { call(msgId, "buffer_line_count", buffer) }

    /**
     * Negative line numbers are rejected locally, so only indexes from zero upward are sent.
     */
    def getLine(msgId: Int, buffer: Handle, lineNumber: Int) = handle {
        if (lineNumber < 0) throw NvimException("Line indexing starts with zero!")
        call(msgId, "buffer_get_line", buffer, lineNumber)
    }

    /**
     * Same zero-or-more check as getLine, with content packed as a third parameter after buffer
     * and lineNumber.
     */
    def setLine(msgId: Int, buffer: Handle, lineNumber: Int, content: String) = handle {
        if (lineNumber < 0) throw NvimException("Line indexing starts with zero!")
        call(msgId, "buffer_set_line", buffer, lineNumber, content)
    }

    def removeLine(msgId: Int, buffer: Handle, lineNumber: Int) = handle {
        if (lineNumber < 0) throw NvimException("Line indexing starts with zero!")
        call(msgId, "buffer_del_line", buffer, lineNumber)
    }

    def nameOfBuffer(msgId: Int, buffer: Handle) = handle { call(msgId, "nvim_buf_get_name", buffer) }

    /**
     * start, end and enableIndexingErrors are passed as given, with no local range check unlike
     * getLine.
     */
    def bufferLines(msgId: Int, buffer: Handle, start: Int, end: Int, enableIndexingErrors: Boolean) = {
        handle { call(msgId, "nvim_buf_get_lines", buffer, start, end, enableIndexingErrors) }
    }

    /**
     * replacement is packed by rawPack as a single parameter after the other four, making five
     * parameters in all.
     */
    def setBufferLines(msgId: Int, buffer: Handle, start: Int, end: Int, enableIndexingErrors: Boolean, replacement: Vector[String]) = {
        handle { call(msgId, "nvim_buf_set_lines", buffer, start, end, enableIndexingErrors, replacement) }
    }

    def isBufferValid(msgId: Int, buffer: Handle) = handle { call(msgId, "nvim_buf_is_valid", buffer) }

    /**
     * The NType context bound admits only value types with an NType instance in scope. After the
     * name check, value is packed like any other parameter.
     */
    def setOption[T: NType](msgId: Int, optionName: String, value: T) = handle {
        if (optionName.size < 1)
            throw NvimException("The option name can't be nothing!")

        call(msgId, "nvim_set_option", optionName, value)
    }

    def getOption(msgId: Int, optionName: String) = handle {
        if (optionName.size < 1)
            throw NvimException("The option name can't be nothing!")

        call(msgId, "nvim_get_option", optionName)
    }

    def setBufferOption[T: NType](msgId: Int, buffer: Handle, optionName: String, value: T) = handle {
        if (optionName.size < 1)
            throw NvimException("The option name can't be nothing!")

        call(msgId, "nvim_buf_set_option", buffer, optionName, value)
    }

    def getBufferOption(msgId: Int, buffer: Handle, optionName: String) = handle {
        if (optionName.size < 1)
            throw NvimException("The option name can't be nothing!")

        call(msgId, "nvim_buf_get_option", buffer, optionName)
    }

    /**
     * The mark is checked with Char.isLetter and then sent as a one-character string. For example,
     * 'a' goes out as "a", while '1' raises NvimException and nothing is written.
     */
    def getBufferMark(msgId: Int, buffer: Handle, mark: Char) = handle {
        if (!mark.isLetter)
            throw NvimException(s"The given character: '${mark} is not a letter - (neo)vim marks can only be letters!")

        call(msgId, "nvim_buf_get_mark", buffer, mark.toString)
    }

    /**
     * params is given to call as one parameter, so the request carries two parameters: the name
     * and the whole argument vector.
     */
    def callFunction(msgId: Int, name: String, params: Vector[Any]) = handle {
        if (name.size < 1) throw NvimException("The function name can't be nothing!")
        call(msgId, "nvim_call_function", name, params)
    }

    def getCurrentLine(msgId: Int) = handle { call(msgId, "nvim_get_current_line") }

    def setCurrentLine(msgId: Int, content: String) = handle { call(msgId, "nvim_set_current_line", content) }

    def removeCurrentLine(msgId: Int) = handle { call(msgId, "nvim_del_current_line") }

    def writeError(msgId: Int, message: String) = handle { call(msgId, "nvim_err_write", message) }

    def writeErrorLine(msgId: Int, message: String) = handle { call(msgId, "nvim_err_writeln", message) }

    /**
     * An empty expression is rejected before packing, and any other text is sent unchanged to
     * nvim_eval.
     */
    def eval(msgId: Int, expression: String) = handle {
        if (expression.size < 1) throw NvimException("Can't evaluate empty expressions!")
        call(msgId, "nvim_eval", expression)
    }

    def getBufferVar(msgId: Int, buffer: Handle, varName: String) = handle {
        if (varName.size < 1) throw NvimException("The variable name can't be empty!")
        call(msgId, "nvim_buf_get_var", buffer, varName)
    }

    def setBufferVar[T: NType](msgId: Int, buffer: Handle, varName: String, value: T) = handle {
        if (varName.size < 1) throw NvimException("The variable name can't be empty!")
        call(msgId, "nvim_buf_set_var", buffer, varName, value)
    }

    def removeBufferVar(msgId: Int, buffer: Handle, varName: String) = handle {
        if (varName.size < 1) throw NvimException("The variable name can't be empty!")
        call(msgId, "nvim_buf_del_var", buffer, varName)
    }

    def getVar(msgId: Int, varName: String) = handle {
        if (varName.size < 1) throw NvimException("The variable name can't be empty!")
        call(msgId, "nvim_get_var", varName)
    }

    def getVVar(msgId: Int, varName: String) = handle {
        if (varName.size < 1) throw NvimException("The variable name can't be empty!")
        call(msgId, "nvim_get_vvar", varName)
    }

    def setVar[T: NType](msgId: Int, varName: String, value: T) = handle {
        if (varName.size < 1) throw NvimException("The variable name can't be empty!")
        call(msgId, "nvim_set_var", varName, value)
    }

    def removeVar(msgId: Int, varName: String) = handle {
        if (varName.size < 1) throw NvimException("The variable name can't be empty!")
        call(msgId, "nvim_del_var", varName)
    }

    def input(msgId: Int, keys: String) = handle {
        if (keys.size < 1) throw NvimException("Can't input nothing!")
        call(msgId, "nvim_input", keys)
    }

    /**
     * mode is sent through its code, and escapeCSI defaults to false, giving three parameters:
     * keys, code and the flag.
     */
    def feedKeys(msgId: Int, keys: String, mode: NvimMode, escapeCSI: Boolean = false) = handle {
        if (keys.size < 1) throw NvimException("Can't input nothing!")
        call(msgId, "nvim_feedkeys", keys, mode.code, escapeCSI)
    }

    def print(msgId: Int, message: String) = handle { call(msgId, "nvim_out_write", message) }

    def setCurrentDirectory(msgId: Int, path: String) = handle {
        if (path.size < 1) throw NvimException("The length of the path can't be zero!")
        call(msgId, "nvim_set_current_dir", path)
    }

    def getCurrentBuffer(msgId: Int) = handle { call(msgId, "nvim_get_current_buf") }

    def setCurrentBuffer(msgId: Int, buffer: Handle) = handle { call(msgId, "nvim_set_current_buf", buffer) }

    def getCurrentWindow(msgId: Int) = handle { call(msgId, "nvim_get_current_win") }

    /**
     * Sends several calls in one nvim_call_atomic request. The list must be non-empty and every
     * name must be non-empty, and either failure raises NvimException before Message.create is
     * reached.
     */
    def callManyAtomically(msgId: Int, calls: Vector[(String, Vector[Any])]) = handle {
        if (calls.size < 1)
            throw NvimException("The call list can't be empty!")
        if (calls.exists(_._1.size < 1))
            throw NvimException("The call list can't contain function names with zero length!")

        // The count is 1 because the whole call list below is packed by hand as that single
        // parameter.
        val msg = Message create (msgId, "nvim_call_atomic", 1)

        // Each call becomes a two-element array holding the name and an argument array. For
        // example, Vector(("a", Vector(1)), ("b", Vector())) packs header 2, then header 2, "a",
        // header 1, 1, then header 2, "b", header 0.
        msg.packArrayHeader(calls.size)
        calls.foreach { case (name, args) =>
            msg.packArrayHeader(2)
            msg.packString(name)
            msg.packArrayHeader(args.size)
            args.foreach(RawPackHelper.rawPack(msg, _))
        }
        msg
    }

    /**
     * hlGroup must be non-empty and columnStart non-negative, while srcId, line and columnEnd are
     * sent unchecked.
     */
    def highlight(msgId: Int, buffer: Handle, srcId: Int, hlGroup: String, line: Int, columnStart: Int, columnEnd: Int) = {
        handle {
            if (hlGroup.size < 1)
                throw NvimException("The length of the highlight group can't be empty!")

            if (columnStart < 0)
                throw NvimException("Column indexes start with zero!")

            call(msgId, "nvim_buf_add_highlight", buffer, srcId, hlGroup, line, columnStart, columnEnd)
        }
    }

    /**
     * Only lineStart is checked for a negative value, and lineEnd is sent as given.
     */
    def clearHighlight(msgId: Int, buffer: Handle, srcId: Int, lineStart: Int, lineEnd: Int)  = {
        handle {
            if (lineStart < 0)
                throw NvimException("Column indexes start with zero!")

            call(msgId, "nvim_buf_clear_highlight", buffer, srcId, lineStart, lineEnd)
        }
    }

    def setBufferName(msgId: Int, buffer: Handle, name: String) = {
        handle {
            if (name.size < 1)
                throw NvimException("The new buffer name can't be nothing!")

            call(msgId, "nvim_buf_set_name", buffer, name)
        }
    }

    def listRuntimePaths(msgId: Int) = handle { call(msgId, "nvim_list_runtime_paths") }

    def listWindows(msgId: Int) = handle { call(msgId, "nvim_list_wins") }

    def displayCellCountOf(msgId: Int, text: String) = handle { call(msgId, "nvim_strwidth", text) }

    def getWindowVar(msgId: Int, window: Handle, varName: String) = handle {
        if (varName.size < 1)
            throw NvimException("The length of the variable's name can't be 0!")

        call(msgId, "nvim_win_get_var", window, varName)
    }

    def setWindowVar[T: NType](msgId: Int, window: Handle, varName: String, value: T) = handle {
        if (varName.size < 1)
            throw NvimException("The length of the variable's name can't be 0!")

        call(msgId, "nvim_win_set_var", window, varName, value)
    }

    def removeWindowVar(msgId: Int, window: Handle, varName: String) = handle {
        if (varName.size < 1)
            throw NvimException("The length of the variable's name can't be 0!")

        call(msgId, "nvim_win_del_var", window, varName)
    }

    def setWindowOption[T: NType](msgId: Int, window: Handle, optionName: String, value: T) = handle {
        if (optionName.size < 1)
            throw NvimException("The length of the option's name can't be 0!")

        call(msgId, "nvim_win_set_option", window, optionName, value)
    }

    def getWindowOption(msgId: Int, window: Handle, optionName: String) = handle {
        if (optionName.size < 1)
            throw NvimException("The length of the option's name can't be 0!")

        call(msgId, "nvim_win_get_option", window, optionName)
    }

    def setCurrentWindow(msgId: Int, window: Handle)     = handle { call(msgId, "nvim_set_current_win", window) }
    def getBufferInWindow(msgId: Int, window: Handle)    = handle { call(msgId, "nvim_win_get_buf", window) }
    def getCursorPosition(msgId: Int, window: Handle)    = handle { call(msgId, "nvim_win_get_cursor", window) }
    def getWindowNumber(msgId: Int, window: Handle)      = handle { call(msgId, "nvim_win_get_number", window) }
    def isWindowValid(msgId: Int, window: Handle)        = handle { call(msgId, "nvim_win_is_valid", window) }
    def getTabPageOfWindow(msgId: Int, window: Handle)   = handle { call(msgId, "nvim_win_get_tabpage", window) }
    def getHeight(msgId: Int, window: Handle)            = handle { call(msgId, "nvim_win_get_height", window) }
    def setHeight(msgId: Int, window: Handle, height: Int) = handle { call(msgId, "nvim_win_set_height", window, height) }
    def getWidth(msgId: Int, window: Handle)             = handle { call(msgId, "nvim_win_get_width", window) }

    def setWidth(msgId: Int, window: Handle, width: Int) = handle { call(msgId, "nvim_win_set_width", window, width) }

    /**
     * Row and column must both be non-negative. They are sent together as one two-element Vector,
     * so row 3, column 5 goes out as Vector(3, 5) after the window.
     */
    def setCursorPosition(msgId: Int, window: Handle, row: Int, column: Int) = handle {
        if (row >= 0 && column >= 0)
            call(msgId, "nvim_win_set_cursor", window, Vector(row, column))
        else
            throw new NvimException("Indexing is from 0!")
    }

    def getPositionOfWindowInDisplayCells(msgId: Int, window: Handle) = {
        handle { call(msgId, "nvim_win_get_position", window) }
    }

    def listTabPages(msgId: Int)                 = handle { call(msgId, "nvim_list_tabpages") }
    def getNumberOfTab(msgId: Int, tab: Handle)       = handle { call(msgId, "nvim_tabpage_get_number", tab) }
    def getCurrentTabPage(msgId: Int)            = handle { call(msgId, "nvim_get_current_tabpage") }
    def isTabValid(msgId: Int, tab: Handle)           = handle { call(msgId, "nvim_tabpage_is_valid", tab) }
    def getWindowInTab(msgId: Int, tab: Handle)       = handle { call(msgId, "nvim_tabpage_get_win", tab) }
    def listWindowsInTab(msgId: Int, tab: Handle)     = handle { call(msgId, "nvim_tabpage_list_wins", tab) }

    def getTabVar(msgId: Int, tab: Handle, varName: String) = handle {
        if (varName.size < 1)
            throw NvimException("The length of the variable's name can't be 0!")

        call(msgId, "nvim_tabpage_get_var", tab, varName)
    }

    def setTabVar[T: NType](msgId: Int, tab: Handle, varName: String, value: T) = handle {
        if (varName.size < 1)
            throw NvimException("The length of the variable's name can't be 0!")

        call(msgId, "nvim_tabpage_set_var", tab, varName, value)
    }

    def removeTabVar(msgId: Int, tab: Handle, varName: String) = handle {
        if (varName.size < 1)
            throw NvimException("The length of the variable's name can't be 0!")

        call(msgId, "nvim_tabpage_del_var", tab, varName)
    }

    /**
     * No local checks here: str, from, doLt and special are sent exactly as given.
     */
    def replaceTermCodes(msgId: Int, str: String, from: Int, doLt: Boolean, special: Boolean) = handle {
        call(msgId, "nvim_replace_termcodes", str, from, doLt, special)
    }

    /**
     * The event is sent in its toString form, so the name packed is whatever NeovimEvent's
     * toString yields, and unsubscribe uses the same form.
     */
    def subscribe(msgId: Int, event: NeovimEvent) = handle { call(msgId, "nvim_subscribe", event.toString) }

    def unsubscribe(msgId: Int, event: NeovimEvent) = handle { call(msgId, "nvim_unsubscribe", event.toString) }

    def getColorMap(msgId: Int) = handle { call(msgId, "nvim_get_color_map") }

    def getApiInfo(msgId: Int) = handle { call(msgId, "nvim_get_api_info") }

    /** The socket read as one msgpack stream. */
    private val unpacker = MessagePack.newDefaultUnpacker(channel)

    /**
     * Returns None at the end of the stream. Otherwise it returns the bytes of the next whole
     * message, however the socket split or joined them.
     */
    def read(): Option[Array[Byte]] = {
        // hasNext returning false is taken as the end of the stream and mapped to None.
        if (!unpacker.hasNext) None
        else {
            // The next value is decoded in full and packed again into a fresh buffer packer, so
            // the returned array holds exactly one top-level value.
            val packer = MessagePack.newDefaultBufferPacker()
            packer.packValue(unpacker.unpackValue())
            Some(packer.toByteArray)
        }
    }

    /**
     * Closes the channel shared by writing and reading. Later writes through handle come back as
     * Some holding the channel's exception instead of being thrown.
     */
    def close() = channel.close()
}

object NvimFunctionChannel {
    /**
     * Builds the socket address from the file and opens a connection to it. Any Throwable from
     * opening comes back as Left, and only a connected channel is wrapped in Right.
     */
    def apply(path: File): Either[Throwable, NvimFunctionChannel] = {
        val address = new UnixSocketAddress(path)
        try {
            val channel = UnixSocketChannel open address
            Right(new NvimFunctionChannel(channel))
        } catch { case ex: Throwable => Left(ex) }
    }

    /**
     * With isCode false the string is used as the socket path unchanged. With isCode true it is
     * placed between "/tmp/nvim" and "/0", so "abc" becomes "/tmp/nvimabc/0". Either way, the File
     * overload does the connecting.
     */
    def apply(path: String, isCode: Boolean = false): Either[Throwable, NvimFunctionChannel] = apply {
        new File(if (isCode) s"/tmp/nvim${path}/0" else path)
    }
}
