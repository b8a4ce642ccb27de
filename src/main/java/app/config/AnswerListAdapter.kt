package app.config

/**
 * The profile questions of the app config, in the order the screen shows them.
 */
class AnswerListAdapter(val questions: List<Question>?)
