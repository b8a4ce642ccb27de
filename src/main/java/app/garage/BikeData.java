/*
 * Plain holder for one bike. Every field starts as an empty string and only the id has a setter.
 * The other getters therefore always return empty strings here, and getId returns null only if
 * setId was given null.
 */
package app.garage;

/**
 * マイバイク (ZR マーケット) の登録バイク
 */
public class BikeData {

    /** 1 台のバイク */
    public static class BikeItem {
        private String id = "";
        private String modelName = "";
        private String firstRegistration = "";
        private String insuranceExpiry = "";
        private String inspectionExpiry = "";

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getModelName() {
            return modelName;
        }

        public String getFirstRegistration() {
            return firstRegistration;
        }

        public String getInsuranceExpiry() {
            return insuranceExpiry;
        }

        public String getInspectionExpiry() {
            return inspectionExpiry;
        }
    }
}
