package app.config

/**
 * One stored answer to a profile question: a String, or an Array<String> for a multiple choice.
 */
class Answer(val questionId: Int, val value: Any)
