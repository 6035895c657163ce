package controly

/** Escena del panel de Hogar: varios ajustes de la casa de una vez. */
data class HomeScene(
  val id: String,
  val name: String,
  val icon: String = "🎬",
  val lights: String = "",
  val brightness: Int = 0,
  val volume: Int = -1,
  val urls: List<String> = emptyList(),
  val goTo: String = ""
)
