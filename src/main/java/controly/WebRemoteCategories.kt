/*
 * Fetches one kind's categories by delegating straight to XtreamClient.categories.
 */
package controly

internal suspend fun allCategories(client: XtreamClient, kind: IptvKind): List<IptvCategory> =
    client.categories(kind)
