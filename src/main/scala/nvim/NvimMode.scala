/*
 * Defines a closed set of editor modes, each a singleton object carrying a one-letter code string
 * that callers read through the shared `code` member.
 */
package nvim

/**
 * Sealed, so only these eight objects extend it and matches over modes get exhaustiveness checks.
 */
sealed trait NvimMode{
  val code: String
}

object NvimMode {
  case object insert extends NvimMode{
    val code = "i" 
  }
  case object normal extends NvimMode{
    val code = "n" 
  }
  case object select extends NvimMode{
    val code = "s" 
  }
  case object visual extends NvimMode{
    val code = "x" 
  }
  case object visualSelect extends NvimMode{
    val code = "v" 
  }
  case object command extends NvimMode{
    val code = "c" 
  }
  case object operatorPending extends NvimMode{
    val code = "o" 
  }
  case object terminal extends NvimMode{
    val code = "t" 
  }
}
