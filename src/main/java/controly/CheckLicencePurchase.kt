package controly

/** Asks the licence core whether a purchase exists. */
internal suspend fun checkLicencePurchase(core: LicenceCore): Boolean =
    core.checkPurchase()
