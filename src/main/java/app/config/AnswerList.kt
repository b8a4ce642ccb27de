/*
 * answers stays null until setList is first called, and only setList can replace it.
 */
package app.config

/**
 * The answers the user gave to the profile questions (api/user/free_question).
 */
class AnswerList {
    var answers: List<Answer>? = null
        private set

    fun setList(list: List<Answer>) {
        answers = list
    }
}
