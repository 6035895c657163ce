package controly

/**
 * The dynamic-DNS providers Controly knows about. Each is told what kind of thing to fill in —
 * some need a login and a password, others only a token or an update address.
 */
val ddnsProviders = listOf(
    DdnsProvider(
        id = "noip",
        name = "No-IP",
        hostHint = "myhome.ddns.net",
        userLabel = "Username (or DDNS key username)",
        secretLabel = "Password (or DDNS key password)",
        site = "noip.com",
    ),
    DdnsProvider(
        id = "duckdns",
        name = "DuckDNS",
        hostHint = "myhome.duckdns.org",
        userLabel = null,
        secretLabel = "Token",
        site = "duckdns.org",
    ),
    DdnsProvider(
        id = "dynu",
        name = "Dynu",
        hostHint = "myhome.dynu.net",
        userLabel = "Username",
        secretLabel = "Password (or IP update password)",
        site = "dynu.com",
    ),
    DdnsProvider(
        id = "freedns",
        name = "FreeDNS (afraid.org)",
        hostHint = "myhome.mooo.com",
        userLabel = null,
        secretLabel = "Update token (the code after the ? in the Direct URL)",
        site = "freedns.afraid.org",
    ),
    DdnsProvider(
        id = "cloudns",
        name = "ClouDNS",
        hostHint = "myhome.cloudns.net",
        userLabel = null,
        secretLabel = "Dynamic URL (copy it from the ClouDNS dashboard)",
        site = "cloudns.net",
        secretIsUrl = true,
    ),
    DdnsProvider(
        id = "desec",
        name = "deSEC",
        hostHint = "myhome.dedyn.io",
        userLabel = null,
        secretLabel = "Token",
        site = "desec.io",
    ),
    DdnsProvider(
        id = "dynv6",
        name = "Dynv6",
        hostHint = "myhome.dynv6.net",
        userLabel = null,
        secretLabel = "Token",
        site = "dynv6.com",
    ),
    DdnsProvider(
        id = "custom",
        name = "Other (my own update address)",
        hostHint = "myhome.example.com",
        userLabel = null,
        secretLabel = "Update address. Put {ip} and {host} where they go",
        site = "",
        secretIsUrl = true,
    ),
)

/**
 * Matches the id exactly and returns the first hit, or null. DdnsConfig stores this id under "p",
 * so renaming one leaves saved settings unknown and never ready. Keep ids unique, since a later
 * duplicate is never found. "noip" must stay listed because missing or unreadable settings fall
 * back to it.
 */
fun ddnsProvider(id: String): DdnsProvider? = ddnsProviders.find { it.id == id }
