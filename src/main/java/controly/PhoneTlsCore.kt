package controly

/** Shown when the phone app is too old for an encrypted connection. */
const val PHONE_APP_TOO_OLD =
    "This Controly needs the newer Controly Remote app, which encrypts the connection. " +
    "Update it from appvendor.example/remote, then pair again."
