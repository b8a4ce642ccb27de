/*
 * Read-only holder for maintenance entries. Idle has no setters, so all three getters return the
 * empty strings the fields start with.
 */
package app.garage;

/**
 * マイバイクの整備記録
 */
public class GarageModels {

    /** 整備の 1 項目: 名前、予定日、実施日 */
    public static class Idle {
        private String name = "";
        private String scheduleDate = "";
        private String workDate = "";

        public String getName() {
            return name;
        }

        public String getScheduleDate() {
            return scheduleDate;
        }

        public String getWorkDate() {
            return workDate;
        }
    }
}
