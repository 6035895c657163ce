package controly

/** The apps [profile] may open: every one with nobody signed in or when it may open all, else its chosen ones. */
fun allowedApps(apps: List<WindowsApp>, profile: Profile?): List<WindowsApp> =
    if (profile == null || profile.owner || profile.allApps) apps else apps.filter { it.id in profile.apps }
