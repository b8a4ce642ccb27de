/*
 * Receives a reordered shop list so it can be saved.
 */
package app.recycler;

import java.util.List;

/**
 * 並べ替えた店舗の一覧を受け取って保存する（お気に入り・マイリストの並べ替え画面）。
 */
public interface ShopOrderStore {
    void saveOrder(List list);
}
