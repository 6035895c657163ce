/*
 * Gets XtreamClient's guide for an id, always passing 30 alongside it.
 */
package controly

internal suspend fun programmes(client: XtreamClient, id: String) = client.guide(id, 30)
