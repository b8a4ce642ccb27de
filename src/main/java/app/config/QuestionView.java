/*
 * Implemented once per question kind. getQuestionId is the key that matches a view to the Answer
 * with the same questionId. saveAnswer writes into both JSON targets the caller passes in.
 */
package app.config;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One profile question on the screen: renders itself into its container, shows a stored answer,
 * checks the input and writes the answer into the JSON to send and the JSON to keep.
 */
public interface QuestionView {
    int getQuestionId();

    void setAnswer(Answer answer);

    Object saveAnswer(JSONObject sendJson, JSONArray saveJson);

    void render();

    boolean isValid();
}
