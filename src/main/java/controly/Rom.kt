/*
 * Plain holder of four strings: title, system id, path and raw value.
 */
package controly

class Rom(val title: String, val systemId: String, val path: String, val raw: String)
