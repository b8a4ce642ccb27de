/*
 * Holds one introduce code string; the setter maps null to an empty string, so the getter never
 * returns null.
 */
package jp.gartador.rakuen;

/**
 * 友だち紹介のコード。RootActivityImpl.userInfo。
 */
public class IntroduceInfo {

    private String introduceCode = "";

    public String getIntroduceCode() {
        return introduceCode;
    }

    public void setIntroduceCode(String code) {
        introduceCode = code == null ? "" : code;
    }
}
