/*
 * Holds a light's on/off flag and a brightness that may be null.
 */
package controly

class LightNow(val on: Boolean, val brightness: Int?)
