package controly

// One captured crash — summary line, timestamp, and the full text report.
class CrashEntry(val id: String, val time: Long, val summary: String, val text: String)
