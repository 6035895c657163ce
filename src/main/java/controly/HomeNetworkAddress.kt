package controly

/** The PC's address on the home network, or null when it isn't on one. */
fun homeNetworkAddress(): String? = myCameraAddresses().firstOrNull()
