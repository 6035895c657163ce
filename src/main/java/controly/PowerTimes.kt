package controly

/** A power setting's two inactivity delays: plugged in, and on battery. */
data class PowerTimes(val pluggedIn: Int, val onBattery: Int)
