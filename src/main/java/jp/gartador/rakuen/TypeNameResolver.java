/*
 * Maps a history type code to an image-name word: exactly "1" gives "hospital", and anything else,
 * null included, gives "history".
 */
package jp.gartador.rakuen;

/**
 * 履歴画面の種類の番号から、画像の名前に使う種類名を引く。RootActivityImpl.authManager。
 */
public class TypeNameResolver {

    /** "1" は病院 (hospital)、それ以外は履歴 (history) */
    public String resolveTypeName(String historyType) {
        if ("1".equals(historyType)) {
            return "hospital";
        }
        return "history";
    }
}
