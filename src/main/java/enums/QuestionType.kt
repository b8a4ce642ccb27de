/*
 * Numbers each question kind with a fixed id from one to five.
 */
package enums

/**
 * The kinds of profile question (Question.category), each with the id the app config sends.
 */
enum class QuestionType(val typeId: Int) {
    FREE_WORD(1),
    SINGLE_SELECT(2),
    MULTIPLE_SELECT(3),
    DATE(4),
    DIGIT(5)
}
