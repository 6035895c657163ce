package controly

/** A screen of the set-up walkthrough. The order is the order they are shown in. */
enum class SetupStep(val title: String) {
    /**
     * next and back move by ordinal, so the entry order here is the walk order.
     */
    Welcome("Welcome to Controly TV"),
    Location("Where are you?"),
    Look("Clock and look"),
    Admin("Your own profile"),
    Channels("Live TV"),
    Everyday("Everyday settings"),
    Done("All set"),
}
