/*
 * Enumerates a closed set of singleton event values, one case object per editor event, all
 * extending one sealed trait. Because the trait is sealed, every subtype lives in this file, so
 * the compiler can check a match over NeovimEvent for exhaustiveness. The objects carry no data
 * and have no ordinal or numeric code. Each is compared by identity, and its default toString is
 * its own object name, such as "BufReadPost".
 */
package nvim

/**
 * Sealed so that nothing outside this file can extend it, and adding or removing an object here
 * makes the compiler warn at any match that no longer covers every case.
 */
sealed trait NeovimEvent

/**
 * The companion holds all 94 event objects, but builds no list or lookup of them, so code that
 * needs every value must name each one itself.
 */
object NeovimEvent {

  /**
   * Pre, Post and Cmd variants of a name sit next to each other, but the order has no runtime
   * meaning, so objects may be moved or inserted anywhere.
   */
  case object BufNewFile       extends NeovimEvent
  case object BufReadPre       extends NeovimEvent
  case object BufRead          extends NeovimEvent
  case object BufReadPost      extends NeovimEvent
  case object BufReadCmd       extends NeovimEvent
  case object FileReadPre      extends NeovimEvent
  case object FileReadPost     extends NeovimEvent
  case object FileReadCmd      extends NeovimEvent
  case object FilterReadPre    extends NeovimEvent
  case object FilterReadPost   extends NeovimEvent
  case object StdinReadPre     extends NeovimEvent
  case object StdinReadPost    extends NeovimEvent
  /**
   * BufWrite and BufWritePre are distinct values, so a match on one never catches the other.
   */
  case object BufWrite         extends NeovimEvent
  case object BufWritePre      extends NeovimEvent
  case object BufWritePost     extends NeovimEvent
  case object BufWriteCmd      extends NeovimEvent
  case object FileWritePre     extends NeovimEvent
  case object FileWritePost    extends NeovimEvent
  case object FileWriteCmd     extends NeovimEvent
  case object FileAppendPre    extends NeovimEvent
  case object FileAppendPost   extends NeovimEvent
  case object FileAppendCmd    extends NeovimEvent
  case object FilterWritePre   extends NeovimEvent
  case object FilterWritePost  extends NeovimEvent
  case object BufAdd           extends NeovimEvent
  case object BufCreate        extends NeovimEvent
  case object BufDelete        extends NeovimEvent
  case object BufWipeout       extends NeovimEvent
  case object BufFilePre       extends NeovimEvent
  case object BufFilePost      extends NeovimEvent
  case object BufEnter         extends NeovimEvent
  case object BufLeave         extends NeovimEvent
  case object BufWinEnter      extends NeovimEvent
  case object BufWinLeave      extends NeovimEvent
  case object BufUnload        extends NeovimEvent
  case object BufHidden        extends NeovimEvent
  case object BufNew           extends NeovimEvent
  case object SwapExists       extends NeovimEvent
  case object TermOpen         extends NeovimEvent
  case object TermClose        extends NeovimEvent
  case object FileType         extends NeovimEvent
  case object Syntax           extends NeovimEvent
  /**
   * TermChanged shares the Term prefix with TermOpen and TermClose but is not next to them;
   * grouping by name is only a layout convention.
   */
  case object TermChanged      extends NeovimEvent
  case object OptionSet        extends NeovimEvent
  case object VimEnter         extends NeovimEvent
  case object GUIEnter         extends NeovimEvent
  case object GUIFailed        extends NeovimEvent
  case object TermResponse     extends NeovimEvent
  case object QuitPre          extends NeovimEvent
  case object VimLeavePre      extends NeovimEvent
  case object VimLeave         extends NeovimEvent
  case object DirChanged       extends NeovimEvent
  case object FileChangedShell extends NeovimEvent
  case object FileChangedShellPost extends NeovimEvent
  case object FileChangedRO    extends NeovimEvent
  case object ShellCmdPost     extends NeovimEvent
  case object ShellFilterPost  extends NeovimEvent
  case object CmdUndefined     extends NeovimEvent
  case object FuncUndefined    extends NeovimEvent
  case object SpellFileMissing extends NeovimEvent
  case object SourcePre        extends NeovimEvent
  case object SourceCmd        extends NeovimEvent
  case object VimResized       extends NeovimEvent
  case object FocusGained      extends NeovimEvent
  case object FocusLost        extends NeovimEvent
  /**
   * Plain and I-suffixed objects, such as CursorHold and CursorHoldI, are separate values, so a
   * handler that wants both must match each.
   */
  case object CursorHold       extends NeovimEvent
  case object CursorHoldI      extends NeovimEvent
  case object CursorMoved      extends NeovimEvent
  case object CursorMovedI     extends NeovimEvent
  case object WinNew           extends NeovimEvent
  case object WinEnter         extends NeovimEvent
  case object WinLeave         extends NeovimEvent
  case object TabEnter         extends NeovimEvent
  case object TabLeave         extends NeovimEvent
  case object TabNew           extends NeovimEvent
  case object TabNewEntered    extends NeovimEvent
  case object TabClosed        extends NeovimEvent
  case object CmdwinEnter      extends NeovimEvent
  case object CmdwinLeave      extends NeovimEvent
  case object InsertEnter      extends NeovimEvent
  case object InsertChange     extends NeovimEvent
  case object InsertLeave      extends NeovimEvent
  case object InsertCharPre    extends NeovimEvent
  case object TextYankPost     extends NeovimEvent
  case object TextChanged      extends NeovimEvent
  case object TextChangedI     extends NeovimEvent
  case object ColorScheme      extends NeovimEvent
  case object RemoteReply      extends NeovimEvent
  case object QuickFixCmdPre   extends NeovimEvent
  case object QuickFixCmdPost  extends NeovimEvent
  case object SessionLoadPost  extends NeovimEvent
  case object MenuPopup        extends NeovimEvent
  case object CompleteDone     extends NeovimEvent
  /**
   * User has no fields, so it is one shared value that cannot tell different user-defined events
   * apart; any name for them must be carried alongside it.
   */
  case object User             extends NeovimEvent

}
