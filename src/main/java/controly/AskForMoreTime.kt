package controly

/**
 * Offers a child whose screen time has run out to ask a grown-up for more. The grown-up says yes
 * or no under Approvals on the web remote.
 */
fun askForMoreTime(model: AppModel, who: Profile) {
    model.menu(
        "⏰  That's all the screen time for today.",
        "Ask a grown-up for ${Requests.MINUTES} more minutes" to {
            model.notice = if (Requests.ask(model.store, who)) "Asked. A grown-up can say yes on the web remote."
            else "You've asked already. A grown-up hasn't answered yet."
        },
    )
}
