/*
 * Holds one membership at a single shop as five independent string fields. Each field is written
 * through its setter and read back through its getter, with no checks or links between the fields.
 */
package app.settings;

/**
 * A membership number the member holds at one shop (from the member info XML).
 */
public class ShopMembership {
    /**
     * Every field starts as an empty string, so a getter returns "" rather than null until its
     * setter runs. A setter given null stores null as it is.
     */
    private String id = "";
    private String shopId = "";
    private String shopName = "";
    private String membershipName = "";
    private String membershipNumber = "";

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getShopId() {
        return shopId;
    }

    public void setShopId(String shopId) {
        this.shopId = shopId;
    }

    public String getShopName() {
        return shopName;
    }

    public void setShopName(String shopName) {
        this.shopName = shopName;
    }

    public String getMembershipName() {
        return membershipName;
    }

    public void setMembershipName(String membershipName) {
        this.membershipName = membershipName;
    }

    public String getMembershipNumber() {
        return membershipNumber;
    }

    public void setMembershipNumber(String membershipNumber) {
        this.membershipNumber = membershipNumber;
    }
}
