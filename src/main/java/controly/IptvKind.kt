/*
 * Names three content kinds, Live, Movies and Series, which tag each IptvHit.
 */
package controly

enum class IptvKind { Live, Movies, Series }
