/*
 * Callback receiving a point history response together with an int kind.
 */
package jp.gartador.rakuen.fragment.memberpoint;

import jp.gartador.rakuen.data.model.PointHistoryResponse;

public interface PointHistoryCallback {

	void onPointHistory(PointHistoryResponse pointHistoryResponse, int kind);

}
