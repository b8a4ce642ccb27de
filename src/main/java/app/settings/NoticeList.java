/*
 * Builds the beacon notice list from a response that has one root element per beacon, relying on
 * RootRowsHandler to gather each root's children and to call addRow when that root closes. Each
 * row becomes an immutable NoticeItem that pairs the beacon's split UUID and ids with a Content
 * holding the notice text and a StampInfo holding the stamp image id. Items are only appended, so
 * reset must be called before parsing another response, or the old items stay in front of the new
 * ones.
 */
package app.settings;

import java.util.ArrayList;

/**
 * ビーコンのお知らせ一覧 (RootActivityImpl.beaconData、BEACON_REQUEST の応答)。
 * ビーコンの UUID (前半 + 後半) ごとに、表示するお知らせとスタンプの画像を持つ。
 * 応答はビーコン一つにつき root 要素一つ: beacons_id, uuid_prefix, uuid_suffix, qr_stamps_id,
 * stamp_image_id と、お知らせの image_id, title, body, description, footer。
 */
public class NoticeList extends RootRowsHandler {

    private final ArrayList<NoticeItem> items = new ArrayList<>();

    /**
     * Returns the live list, not a copy, so the caller's changes show up here and reset empties
     * what the caller holds.
     */
    public ArrayList<NoticeItem> getItems() {
        return items;
    }

    public void reset() {
        items.clear();
    }

    @Override
    protected void addRow() {
        // Missing text children become "" and missing or non-numeric numbers become 0, so a root
        // without qr_stamps_id still yields an item, with qrId 0.
        items.add(new NoticeItem(text("uuid_prefix"), text("uuid_suffix"), number("beacons_id"), number("qr_stamps_id"),
                new Content(number("image_id"), text("title"), text("body"), text("description"), text("footer")),
                new StampInfo(number("stamp_image_id"))));
    }


    /** お知らせ一件 */
    public static class NoticeItem {
        private final String uuidPrefix;
        private final String uuidSuffix;
        private final int beaconId;
        private final int qrId;
        private final Content content;
        private final StampInfo stampInfo;

        /**
         * All fields are final and private and are set only here, so an item does not change after
         * addRow builds it.
         */
        public NoticeItem(String uuidPrefix, String uuidSuffix, int beaconId, int qrId, Content content, StampInfo stampInfo) {
            this.uuidPrefix = uuidPrefix;
            this.uuidSuffix = uuidSuffix;
            this.beaconId = beaconId;
            this.qrId = qrId;
            this.content = content;
            this.stampInfo = stampInfo;
        }

        public String getUuidPrefix() {
            return uuidPrefix;
        }

        public String getUuidSuffix() {
            return uuidSuffix;
        }

        public int getBeaconId() {
            return beaconId;
        }

        public int getQrId() {
            return qrId;
        }

        public Content getContent() {
            return content;
        }

        public StampInfo getStampInfo() {
            return stampInfo;
        }
    }

    /** お知らせの本文 (画像 ID、タイトル、HTML の本文、説明、フッター) */
    public static class Content {
        private final int imageId;
        private final String title;
        private final String body;
        private final String description;
        private final String footer;

        public Content(int imageId, String title, String body, String description, String footer) {
            this.imageId = imageId;
            this.title = title;
            this.body = body;
            this.description = description;
            this.footer = footer;
        }

        public int getImageId() {
            return imageId;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }

        public String getDescription() {
            return description;
        }

        public String getFooter() {
            return footer;
        }
    }

    /** ビーコンで押されるスタンプの画像 */
    public static class StampInfo {
        private final int imageId;

        public StampInfo(int imageId) {
            this.imageId = imageId;
        }

        public int getImageId() {
            return imageId;
        }
    }
}
