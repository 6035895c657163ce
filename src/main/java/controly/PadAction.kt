package controly

/** Действие с пульта. */
enum class PadAction { Up, Down, Left, Right, Ok, Back, Options, Home, PreviousTab, NextTab }
