/*
 * Holds the URLs that the settings screens and the ORICO_* pages open. The two public page fields
 * are assigned directly. The member and ORICO_* URLs change only through setters that turn null
 * into an empty string, so those getters never return null.
 */
package jp.gartador.rakuen;

/**
 * 設定画面・Orico の画面が開く URL。RootActivityImpl.current_app。
 */
public class AppUrls {

    public String FAQ_PAGE_URL = "";
    public String HOWTO_PAGE_URL = "";

    private String membersUrl = "";
    private String oricoNotFoundUrl = "";
    private String oricoCardInfoUrl = "";
    private String oricoLoginUrl = "";
    private String oricoRegistPasscodeUrl = "";

    public String getMembersUrl() {
        return membersUrl;
    }

    public String ORICO_NOT_FOUND_URL() {
        return oricoNotFoundUrl;
    }

    public String ORICO_CARD_INFO_URL() {
        return oricoCardInfoUrl;
    }

    public String ORICO_LOGIN_URL() {
        return oricoLoginUrl;
    }

    public String ORICO_REGIST_PASSCODE_URL() {
        return oricoRegistPasscodeUrl;
    }

    public void setMembersUrl(String url) {
        membersUrl = url == null ? "" : url;
    }

    /**
     * All four URLs are replaced together; a null argument empties that URL rather than keeping
     * its old value.
     */
    public void setOricoUrls(String notFound, String cardInfo, String login, String registPasscode) {
        oricoNotFoundUrl = notFound == null ? "" : notFound;
        oricoCardInfoUrl = cardInfo == null ? "" : cardInfo;
        oricoLoginUrl = login == null ? "" : login;
        oricoRegistPasscodeUrl = registPasscode == null ? "" : registPasscode;
    }
}
