/*
 * Callback contract that hands a listener the replacement DialogFragment whenever data changes.
 */
package jp.gartador.rakuen.fragment.orico;

import androidx.fragment.app.DialogFragment;

public interface OricoFragmentListener {

    /**
     *  データ更新時
     *
     *  @param newFragment 新しいFragment
     */
    void onFragmentChanged(DialogFragment newFragment);
}
