/*
 * Keeps four domain strings that are only replaced together through set, which turns each null
 * argument into an empty string, so the getters never return null.
 */
package jp.gartador.rakuen;

/**
 * マイカーの Web 画面でアプリ内に開くドメイン。RootActivityImpl.siteConfig (自サイト) と
 * RootActivityImpl.linkConfig (連携先)。
 */
public class LinkDomains {

    private String ownDomain = "";
    private String linkDomain = "";
    private String subLinkDomain = "";
    private String extraLinkDomain = "";

    public String getOwnDomain() {
        return ownDomain;
    }

    public String getLinkDomain() {
        return linkDomain;
    }

    public String getSubLinkDomain() {
        return subLinkDomain;
    }

    public String getExtraLinkDomain() {
        return extraLinkDomain;
    }

    /**
     * All four fields are overwritten on every call, so passing null for one clears it to empty
     * instead of keeping its old value.
     */
    public void set(String own, String link, String subLink, String extraLink) {
        ownDomain = own == null ? "" : own;
        linkDomain = link == null ? "" : link;
        subLinkDomain = subLink == null ? "" : subLink;
        extraLinkDomain = extraLink == null ? "" : extraLink;
    }
}
