/*
 * Enumerates four login states: none, loading, logged in, logged out.
 */
package jp.gartador.rakuen.fragment.orico;

public enum OricoLoginState {

    /**
     * 未ログインの場合
     */
    None,

    /**
     * ログイン処理中の場合
     */
    Loading,

    /**
     * ログインしている場合
     */
    Login,

    Logout,
}
