/*
 * Adds app id, app name, code and display number to a shop membership and gives the membership's
 * number, name and id shorter accessor names.
 */
package app.settings;

/**
 * One card in the member-card pager: a shop membership held by the member (from the member info
 * XML), or the app's own member card, which also carries the app id and name.
 */
public class MemberInfo extends ShopMembership {
    /**
     * These start as empty strings, so their getters return "" until a setter is called.
     */
    private String appId = "";
    private String appName = "";
    private String code = "";
    private String displayNumber = "";

    /**
     * getNumber and setNumber read and write the same value as getMembershipNumber and
     * setMembershipNumber, as the name accessors and getMemberId do for the name and id.
     */
    public String getNumber() {
        return getMembershipNumber();
    }

    public void setNumber(String number) {
        setMembershipNumber(number);
    }

    public String getName() {
        return getMembershipName();
    }

    public void setName(String name) {
        setMembershipName(name);
    }

    public String getMemberId() {
        return getId();
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDisplayNumber() {
        return displayNumber;
    }

    public void setDisplayNumber(String displayNumber) {
        this.displayNumber = displayNumber;
    }
}
