package jp.gartador.rakuen.fragment.orico;

import androidx.fragment.app.m_2;

public interface OricoFragmentListener {

    /**
     *  データ更新時
     *
     *  @param newFragment 新しいFragment
     */
    void onFragmentChanged(m_2 newFragment);
}
