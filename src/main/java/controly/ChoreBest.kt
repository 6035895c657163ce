package controly

/**
 * The run of days in a row a chore stands done. A chore keeps only the last day it was done,
 * so the run is one while that day is today, and none otherwise.
 */
val Chore.best: Int get() = if (doneToday) 1 else 0
