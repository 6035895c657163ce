/*
 * Stops the player if one is given; a null player does nothing.
 */
package controly

private fun stopPlayer(player: Player?) { player?.stop() }
