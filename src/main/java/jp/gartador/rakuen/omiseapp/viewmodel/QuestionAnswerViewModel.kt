/*
 * Loads and submits a user's answers to free questions, reporting progress through one StateFlow
 * of UiState that moves from Idle to Loading and then to SuccessWithData or Error. fetchAnswers
 * first takes the first value of the repository's stored answer flow and calls the server only
 * when none is found; a successful reply is parsed into answers and stored through the repository.
 * loadSavedAnswers reads the JSON strings that saveAnswersLocally keeps on the activity's
 * omiseViewModel. updateAnswers sends answers and stores the save-format JSON on success. A 403
 * code in either reply marks the app as logged out and emits Error("403").
 */
package jp.gartador.rakuen.omiseapp.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.config.Answer
import app.config.AnswerList
import app.data.entity.AnswerEntity
import jp.gartador.rakuen.R
import jp.gartador.rakuen.RootActivityImpl
import jp.gartador.rakuen.omiseapp.data.repository.ApiRequestRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import app.storage.AppSettings

class QuestionAnswerViewModel(
    rootActivity: RootActivityImpl
) : ViewModel() {

    private val activity = rootActivity

    private val repository = ApiRequestRepository.getInstance()

    private val _state = MutableStateFlow<UiState>(UiState.Idle)
    val state: StateFlow<UiState> = _state

    /**
     * Stays null until storeAnswerList gets a non-null array, and each call replaces it with a new
     * AnswerList.
     */
    var answers: AnswerList? = null
        private set

    private fun launchBlock(block: suspend () -> Unit) {
        viewModelScope.launch(Dispatchers.IO) { block() }
    }

    /**
     * Expects a reply like {"success":1,"data":{"answer":[...]}}. If the answer array is missing,
     * it still reports "get_answers", but answers is left unchanged and nothing is saved. A reply
     * with no message element throws here, and fetchAnswers turns that into its generic error.
     */
    private fun handleAnswerResponse(json: String, appId: String, userId: String) {
        val parsed = Json.parseToJsonElement(json)
        val success = parsed.jsonObject["success"]?.jsonPrimitive
        if (success != null && success.int == 1) {
            val data = parsed.jsonObject["data"]?.jsonObject?.get("answer")
            val array = if (data != null) data.jsonArray else null
            storeAnswerList(array)
            saveAnswerRecord(appId, userId, array)
            _state.value = UiState.SuccessWithData("get_answers")
        } else {
            val code = parsed.jsonObject["code"]?.jsonPrimitive
            if (code != null && code.int == 403) {
                // The logged-in flag is keyed by activity.appId, not by the appId parameter.
                AppSettings.getInstance(activity).setLoggedIn(activity.appId, false)
                _state.value = UiState.Error("403")
            } else {
                val msg = parsed.jsonObject["message"]!!.toString()
                _state.value = UiState.Error(msg)
            }
        }
    }

    /**
     * On success it stores saveAnswerJson, not the JSON that was sent, so a later fetchAnswers
     * finds this record without a request. A non-numeric userId or appId makes toInt throw, and
     * updateAnswers reports that as the update error.
     */
    private fun handleUpdateResponse(
        json: String,
        appId: String,
        userId: String,
        saveAnswerJson: String
    ) {
        val parsed = Json.parseToJsonElement(json)
        val success = parsed.jsonObject["success"]?.jsonPrimitive
        if (success != null && success.int == 1) {
            repository.saveUserAnswer(
                AnswerEntity(
                    userId.toInt(),
                    appId.toInt(),
                    saveAnswerJson
                )
            )
            _state.value = UiState.SuccessWithData("update_answers")
        } else {
            val code = parsed.jsonObject["code"]?.jsonPrimitive
            if (code != null && code.int == 403) {
                AppSettings.getInstance(activity)
                    .setLoggedIn(activity.appId, false)
                _state.value = UiState.Error("403")
            } else {
                _state.value = UiState.Error(
                    activity.getString(R.string.error_update_user_question)
                )
            }
        }
    }

    private fun saveAnswerRecord(appId: String, userId: String, list: JsonArray?) {
        if (list != null) {
            repository.saveUserAnswer(
                AnswerEntity(
                    userId.toInt(),
                    appId.toInt(),
                    list.toString()
                )
            )
        }
    }

    /**
     * Each element needs an integer question_id and a value, or it throws. For example,
     * [{"question_id":3,"value":["a","b"]},{"question_id":4,"value":"x"}] becomes Answer(3,
     * ["a","b"]) and Answer(4, "x"), and a numeric value such as 5 becomes the string "5". answers
     * is replaced before the loop, so a throw partway leaves a new AnswerList whose list was never
     * set.
     */
    private fun storeAnswerList(answer: JsonArray?) {
        if (answer == null) return
        answers = AnswerList()
        val list: MutableList<Answer> = ArrayList()
        for (i in 0 until answer.size) {
            val currentQuestion = answer[i]
            val qId = currentQuestion.jsonObject["question_id"]?.jsonPrimitive!!.int
            val value = currentQuestion.jsonObject["value"]

            // A multiple-choice answer is stored as a string array, any other as a single string
            val answerValue: Any
            if (value is JsonArray) {
                val valueArray = value.jsonArray
                answerValue = Array(valueArray.size) {
                    valueArray[it].jsonPrimitive.content
                }
            } else {
                answerValue = value!!.jsonPrimitive.content
            }
            list.add(Answer(qId, answerValue))
        }
        answers!!.setList(list)
    }

    fun loadSavedAnswers() {
        launchBlock {
            _state.value = UiState.Loading
            try {
                val updateJson = activity.omiseViewModel.answerJson
                val saveJson = activity.omiseViewModel.saveAnswerJson
                // Both strings must be non-blank, but only saveJson is parsed; answerJson only
                // serves as a check.
                if (!updateJson.isNullOrBlank() && !saveJson.isNullOrBlank()) {
                    storeAnswerList(Json.parseToJsonElement(saveJson).jsonArray)
                    _state.value = UiState.SuccessWithData("get_answers")
                } else {
                    _state.value = UiState.SuccessWithData("not_get_answers")
                }
            } catch (e: Exception) {
                _state.value = UiState.Error(
                    activity.getString(R.string.error_get_user_question)
                )
            }
        }
    }

    /**
     * A stored record whose answers field is null, or a null server reply, throws, and the catch
     * below turns either into the get error.
     */
    fun fetchAnswers(appId: String, userId: String) {
        launchBlock {
            _state.value = UiState.Loading
            try {
                val existing = repository.observeUserAnswer(userId).first()
                if (existing != null) {
                    storeAnswerList(Json.parseToJsonElement(existing.answers!!).jsonArray)
                    _state.value = UiState.SuccessWithData("get_answers")
                    return@launchBlock
                }

                val json = repository.getFreeQuestion(activity, appId, userId)
                handleAnswerResponse(json!!, appId, userId)
            } catch (e: Exception) {
                _state.value = UiState.Error(
                    activity.getString(R.string.error_get_user_question)
                )
            }
        }
    }

    fun updateAnswers(
        appId: String,
        userId: String,
        answerJson: String,
        saveAnswerJson: String
    ) {
        launchBlock {
            _state.value = UiState.Loading
            try {
                val json =
                    repository.updateFreeQuestion(activity, appId, userId, answerJson)

                handleUpdateResponse(json!!, appId, userId, saveAnswerJson)
            } catch (e: Exception) {
                _state.value = UiState.Error(
                    activity.getString(R.string.error_update_user_question)
                )
            }
        }
    }

    fun resetState() {
        _state.value = UiState.Idle
    }

    /**
     * These are held in memory on the activity's omiseViewModel, not in the repository;
     * loadSavedAnswers reads them back.
     */
    fun saveAnswersLocally(updateAnswerJson: String, saveAnswerJson: String) {
        activity.omiseViewModel.answerJson = updateAnswerJson
        activity.omiseViewModel.saveAnswerJson = saveAnswerJson
    }

    class Factory(private val rootActivity: RootActivityImpl) :
        ViewModelProvider.NewInstanceFactory() {

        /**
         * modelClass is ignored, so a request for any other class gets this type through the
         * unchecked cast.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return QuestionAnswerViewModel(rootActivity) as T
        }
    }
}
