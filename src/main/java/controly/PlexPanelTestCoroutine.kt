/*
 * Returns the test() result of a PlexClient built from the given config.
 */
package controly

internal suspend fun plexPanelTestCoroutine(saved: PlexConfig): String {
   return PlexClient(saved).test();
}
