/*
 * Sorts a file into a folder, one of three media kinds, or any other file.
 */
package controly

enum class FileKind { Folder, Video, Audio, Picture, Other }
