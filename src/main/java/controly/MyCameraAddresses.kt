package controly

import java.net.Inet4Address
import java.net.NetworkInterface

/**
 * This PC's IPv4 addresses on the home network, from the interfaces that are up.
 * Loopback and virtual switches are left out: nothing else can reach those.
 */
fun myCameraAddresses(): List<String> = runCatching {
    NetworkInterface.getNetworkInterfaces().asSequence()
        .filter { it.isUp && !it.isLoopback && !it.isVirtual }
        .filterNot { nic -> listOf("virtual", "hyper-v", "vethernet", "vmware", "wsl").any { nic.name.lowercase().contains(it) } }
        .flatMap { it.inetAddresses.asSequence() }
        .filterIsInstance<Inet4Address>()
        .mapNotNull { it.hostAddress }
        .filter { NetScan.isHomeIp(it) }
        .distinct()
        .toList()
}.getOrDefault(emptyList())
