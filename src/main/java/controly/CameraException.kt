/*
 * Carries a plain-language camera failure; connect rethrows it rather than trying further
 * addresses.
 */
package controly

class CameraException(message: String) : Exception(message)
