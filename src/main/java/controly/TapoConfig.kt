/*
 * Bundles account credentials with a device list and checks that all are present.
 */
package controly

data class TapoConfig(
    val email: String = "",
    val password: String = "",
    val devices: List<TapoDevice> = emptyList()
) {
    /**
     * A whitespace-only email or password counts as missing, and the default values leave this
     * false.
     */
    val ready: Boolean
        get() = email.isNotBlank() && password.isNotBlank() && devices.isNotEmpty()
}
