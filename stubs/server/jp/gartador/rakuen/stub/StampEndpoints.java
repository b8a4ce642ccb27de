// Stand-in server part (not project code): the stamp rally JSON API at new_db_url.
//   GET  api/stamp_rally/event/list                   the events        -> {events:[Event]}
//   GET  api/stamp_rally/event/detail?event_id=       one event         -> {event:EventDetails with spots}
//   POST api/stamp_rally/stamp/publish?spot_id&qr_hash&keyword&lat&lon
//        gives the spot's stamp when the QR hash, the keyword or the position (within 200 m)
//        matches what the spot takes; a stamp once got stays got  -> {is_completed, is_got}
// Shapes follow jp.gartador.rakuen.data.model (Event, EventDetails, Spot, PublishStampedResponse).
// And the stamp card of the legacy XML API at base_url (basic auth, users_id in the form):
//   stamp_request/       the member's stamps  -> <response><root><stamp>sheet</stamp><list><author>key</author>
//                        <created>yyyy-MM-dd HH:mm:ss</created><qr_stamps_id>id</qr_stamps_id></list>...</root></response>
//   qrcode_check/        qr_stamps_id: gives the QR (or NFC) stamp of that id (quantity stamps) once per
//                        member -> <root><result>OK</result><result_code>0</result_code><qr_stamp>..</qr_stamp></root>;
//                        refused with <result>NG</result> and result_code 1 (no such id), 2 (already read)
//                        or 3 (past its expiration date)
//   stamp_add_request/   author: adds a stamp of that kind (the touch stamp sends StampPlus)
//   stamp_coupon_request/apps_id/N  a full card (as many stamps as the sheet has slots): hands the member the
//                        stamp coupon (CouponEndpoints) and takes those stamps off, so a new card starts;
//                        a card not yet full answers <error>
// Shapes follow app.settings.StampCardData (list-only mode), app.qrcode.QrCodeResultHandler and
// jp.gartador.rakuen.StampRequests.
package jp.gartador.rakuen.stub;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StampEndpoints implements StubServer.Endpoints {

    /** One stamp rally event. */
    public static final class Event {
        final int id;
        final String title;
        final String description;
        final String start;
        final String end;
        final String notes;
        final String openTime;
        final String closeTime;
        final int rewardPoints;
        final int imageId;
        final List<Spot> spots = new ArrayList<>();

        Event(int id, String title, String description, String start, String end, String notes,
              String openTime, String closeTime, int rewardPoints, int imageId) {
            this.imageId = imageId;
            this.id = id;
            this.title = title;
            this.description = description;
            this.start = start;
            this.end = end;
            this.notes = notes;
            this.openTime = openTime;
            this.closeTime = closeTime;
            this.rewardPoints = rewardPoints;
        }
    }

    /** One spot of an event and the ways its stamp can be got. */
    public static final class Spot {
        final int id;
        final String title;
        final String description;
        final String qrHash;
        final String keyword;
        final Double lat;
        final Double lng;
        final int sortOrder;
        final int imageId;

        Spot(int id, String title, String description, String qrHash, String keyword, Double lat, Double lng, int sortOrder, int imageId) {
            this.imageId = imageId;
            this.id = id;
            this.title = title;
            this.description = description;
            this.qrHash = qrHash;
            this.keyword = keyword;
            this.lat = lat;
            this.lng = lng;
            this.sortOrder = sortOrder;
        }
    }

    private final Map<Integer, Event> events = new LinkedHashMap<>();
    private final Set<Integer> gotSpots = new HashSet<>();

    /** One stamp on a member's card. */
    private static final class CardStamp {
        final String author;
        final String created;
        final int qrStampsId;

        CardStamp(String author, String created, int qrStampsId) {
            this.author = author;
            this.created = created;
            this.qrStampsId = qrStampsId;
        }
    }

    /** A QR stamp the shop has set up: how many stamps one read gives, and until when (null: no end). */
    private static final class QrStamp {
        final int id;
        final int quantity;
        final java.util.Date expirationTo;

        QrStamp(int id, int quantity, java.util.Date expirationTo) {
            this.id = id;
            this.quantity = quantity;
            this.expirationTo = expirationTo;
        }
    }

    private String sheet = "5×5";
    private final Map<String, List<CardStamp>> cards = new LinkedHashMap<>();
    private final Map<Integer, QrStamp> qrStamps = new LinkedHashMap<>();
    private final Set<String> readQr = new HashSet<>();

    /** Puts a stamp of the given kind ("install", "introduce", "beacon.N", "StampPlus") on a member's card. */
    public synchronized void addCardStamp(String usersId, String author) {
        card(usersId).add(new CardStamp(author, now(), 0));
    }

    /** Registers a QR stamp id that qrcode_check accepts (one stamp a read, no end date). */
    public synchronized void addQrStamp(int id) {
        addQrStamp(id, null);
    }

    /** Registers a QR stamp id that qrcode_check accepts until the given time. */
    public synchronized void addQrStamp(int id, java.util.Date expirationTo) {
        qrStamps.put(id, new QrStamp(id, 1, expirationTo));
    }

    public synchronized int cardCount(String usersId) {
        return card(usersId).size();
    }

    private List<CardStamp> card(String usersId) {
        return cards.computeIfAbsent(usersId == null ? "" : usersId, k -> new ArrayList<>());
    }

    private static String now() {
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US).format(new java.util.Date());
    }

    /**
     * Adds an event (dates "yyyy-MM-dd HH:mm:ss", hours "HH:mm:ss"); its image is a plain
     * placeholder kept in the image store that image_request serves.
     */
    public synchronized void addEvent(int id, String title, String description, String start, String end,
                                      String notes, String openTime, String closeTime, int rewardPoints) {
        events.put(id, new Event(id, title, description, start, end, notes, openTime, closeTime, rewardPoints,
                placeholder(0x1e, 0x88, 0xe5)));
    }

    /**
     * Adds a spot to an event. A non-null qrHash makes it a QR spot, a non-null keyword a keyword
     * spot, a non-null position a GPS spot. Returns the id of the spot's image.
     */
    public synchronized int addSpot(int eventId, int spotId, String title, String description, String qrHash,
                                    String keyword, Double lat, Double lng) {
        Event e = events.get(eventId);
        int imageId = placeholder(0x43, 0xa0, 0x47);
        e.spots.add(new Spot(spotId, title, description, qrHash, keyword, lat, lng, e.spots.size() + 1, imageId));
        return imageId;
    }

    private static int placeholder(int r, int g, int b) {
        return StubServer.endpoints(StartEndpoints.class).storeImage(StartEndpoints.png(64, 64, r, g, b));
    }

    public synchronized boolean isGot(int spotId) {
        return gotSpots.contains(spotId);
    }

    public synchronized void reset() {
        events.clear();
        gotSpots.clear();
        cards.clear();
        qrStamps.clear();
        readQr.clear();
    }

    @Override
    public synchronized StubServer.Response handle(StubServer.Request request) {
        String path = request.path;
        if (path.startsWith("/stamp_request/") || path.startsWith("/qrcode_check/") || path.startsWith("/stamp_add_request/")
                || path.startsWith("/stamp_coupon_request/")) {
            return legacyAuth(request) ? legacyCard(request) : StubServer.Response.xml(
                    "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><error>authentication failed</error></response>");
        }
        if (path.endsWith("/api/stamp_rally/event/list") && request.method.equals("GET")) {
            StringBuilder sb = new StringBuilder("{\"events\":[");
            boolean first = true;
            for (Event e : events.values()) {
                if (!first) sb.append(',');
                first = false;
                sb.append(eventJson(e, false));
            }
            return ok(sb.append("]}").toString());
        }
        if (path.endsWith("/api/stamp_rally/event/detail") && request.method.equals("GET")) {
            Event e = events.get(intParam(request, "event_id"));
            if (e == null) {
                return refused(404, "no such event");
            }
            return ok("{\"event\":" + eventJson(e, true) + "}");
        }
        if (path.endsWith("/api/stamp_rally/stamp/publish") && request.method.equals("POST")) {
            Integer spotId = intParam(request, "spot_id");
            Event event = null;
            Spot spot = null;
            for (Event e : events.values()) {
                for (Spot s : e.spots) {
                    if (spotId != null && s.id == spotId) {
                        event = e;
                        spot = s;
                    }
                }
            }
            if (spot == null) {
                return refused(404, "no such spot");
            }
            if (!gotSpots.contains(spot.id)) {
                if (!accepts(spot, request)) {
                    return refused(400, "the stamp was refused");
                }
                gotSpots.add(spot.id);
            }
            return ok("{\"is_completed\":" + (completed(event) ? 1 : 0) + ",\"is_got\":1}");
        }
        return null;
    }

    private static boolean legacyAuth(StubServer.Request r) {
        String auth = r.header("Authorization");
        if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6)) return false;
        String pair = new String(java.util.Base64.getDecoder().decode(auth.substring(6).trim()), java.nio.charset.StandardCharsets.UTF_8);
        return pair.equals(StartEndpoints.CLIENT_ID + ":" + StartEndpoints.CLIENT_PASS);
    }

    private StubServer.Response legacyCard(StubServer.Request r) {
        List<CardStamp> card = card(r.param("users_id"));
        if (r.path.startsWith("/qrcode_check/")) {
            Integer id = intParam(r, "qr_stamps_id");
            QrStamp qr = id == null ? null : qrStamps.get(id);
            if (qr == null) {
                return qrResult(1, null);
            }
            if (qr.expirationTo != null && new java.util.Date().after(qr.expirationTo)) {
                return qrResult(3, qr);
            }
            if (!readQr.add(r.param("users_id") + ":" + id)) {
                return qrResult(2, qr);
            }
            for (int i = 0; i < qr.quantity; i++) {
                card.add(new CardStamp("qr," + id, now(), id));
            }
            return qrResult(0, qr);
        } else if (r.path.startsWith("/stamp_coupon_request/")) {
            int slots = slots(sheet);
            if (card.size() < slots) {
                return legacyError("not completed");
            }
            StubServer.endpoints(CouponEndpoints.class).grantStampCoupon(r.param("users_id"));
            card.subList(0, slots).clear();
            return StubServer.Response.xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><root><result>ok</result></root></response>");
        } else if (r.path.startsWith("/stamp_add_request/")) {
            String author = r.param("author");
            if (author == null || author.isEmpty()) {
                return legacyError("invalid parameter");
            }
            card.add(new CardStamp(author, now(), 0));
        }
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><root><stamp>")
                .append(sheet).append("</stamp>");
        for (CardStamp c : card) {
            b.append("<list><author>").append(c.author).append("</author><created>").append(c.created)
                    .append("</created><qr_stamps_id>").append(c.qrStampsId).append("</qr_stamps_id></list>");
        }
        return StubServer.Response.xml(b.append("</root></response>").toString());
    }

    /** The answer of qrcode_check: result code 0 gives the stamp, 1 to 3 say why it was refused. */
    private static StubServer.Response qrResult(int code, QrStamp qr) {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><root><result>")
                .append(code == 0 ? "OK" : "NG").append("</result><result_code>").append(code).append("</result_code>");
        if (qr != null) {
            b.append("<qr_stamp><id>").append(qr.id).append("</id><title>QR").append(qr.id).append("</title><quantity>")
                    .append(qr.quantity).append("</quantity><image_id>0</image_id></qr_stamp>");
        }
        return StubServer.Response.xml(b.append("</root></response>").toString());
    }

    /** The slots of a card sheet ("5×5" 25, "3＋2" 5, "4×3＋1" 13), as StampFragment lays them out. */
    private static int slots(String sheet) {
        int n = 0;
        for (String part : sheet.split("＋")) {
            int product = 1;
            for (String f : part.split("×")) product *= Integer.parseInt(f.trim());
            n += product;
        }
        return n;
    }

    private static StubServer.Response legacyError(String message) {
        return StubServer.Response.xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><root><error>" + message + "</error></root></response>");
    }

    private static boolean accepts(Spot spot, StubServer.Request request) {
        String qr = request.param("qr_hash");
        String keyword = request.param("keyword");
        if (spot.qrHash != null && qr != null && spot.qrHash.equals(qr)) {
            return true;
        }
        if (spot.keyword != null && keyword != null && spot.keyword.equals(keyword)) {
            return true;
        }
        String lat = request.param("lat");
        String lon = request.param("lon");
        if (spot.lat != null && spot.lng != null && lat != null && lon != null && !lat.isEmpty() && !lon.isEmpty()) {
            return distanceMeters(spot.lat, spot.lng, Double.parseDouble(lat), Double.parseDouble(lon)) <= 200;
        }
        return false;
    }

    private static double distanceMeters(double lat1, double lng1, double lat2, double lng2) {
        double r = 6371000;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * r * Math.asin(Math.sqrt(a));
    }

    private boolean completed(Event e) {
        for (Spot s : e.spots) {
            if (!gotSpots.contains(s.id)) return false;
        }
        return !e.spots.isEmpty();
    }

    private String eventJson(Event e, boolean detail) {
        StringBuilder sb = new StringBuilder("{");
        sb.append("\"app_id\":1,\"complete_message\":null,\"created_at\":").append(quote(e.start))
                .append(",\"description\":").append(quote(e.description))
                .append(",\"event_end_date\":").append(quote(e.end))
                .append(",\"event_start_date\":").append(quote(e.start))
                .append(",\"id\":").append(e.id)
                .append(",\"image_id\":").append(e.imageId)
                .append(",\"is_completed\":").append(completed(e) ? 1 : 0)
                .append(",\"is_daily_reset\":0,\"is_draft\":0,\"is_opened\":1")
                .append(",\"notes\":").append(quote(e.notes))
                .append(",\"reward_detail\":null,\"reward_gmo_house_pay_points\":0")
                .append(",\"reward_points\":").append(e.rewardPoints)
                .append(",\"reward_trigger\":1,\"reward_type\":1")
                .append(detail ? ",\"reward_v2coupon_template_id\":0" : ",\"reward_v2coupon_id\":0")
                .append(",\"title\":").append(quote(e.title))
                .append(",\"updated_at\":").append(quote(e.start));
        if (detail) {
            sb.append(",\"open_time\":").append(quote(e.openTime))
                    .append(",\"close_time\":").append(quote(e.closeTime))
                    .append(",\"deleted_at\":null,\"spots\":[");
            for (int i = 0; i < e.spots.size(); i++) {
                if (i > 0) sb.append(',');
                sb.append(spotJson(e, e.spots.get(i)));
            }
            sb.append(']');
        }
        return sb.append('}').toString();
    }

    private String spotJson(Event e, Spot s) {
        return "{\"address_building\":\"\",\"address_city\":\"\",\"address_street_number\":\"\",\"complete_message\":null"
                + ",\"created_at\":" + quote(e.start) + ",\"description\":" + quote(s.description)
                + ",\"id\":" + s.id + ",\"image_id\":" + s.imageId + ",\"is_draft\":0"
                + ",\"is_got\":" + gotSpots.contains(s.id)
                + ",\"is_map_displayed_on_app\":" + (s.lat != null ? 1 : 0)
                + ",\"is_stamp_published_type_gps\":" + (s.lat != null ? 1 : 0)
                + ",\"is_stamp_published_type_keyword\":" + (s.keyword != null ? 1 : 0)
                + ",\"is_stamp_published_type_qr\":" + (s.qrHash != null ? 1 : 0)
                + ",\"latitude\":" + s.lat + ",\"longitude\":" + s.lng
                + ",\"prefecture_code\":13,\"qr_hash\":" + quote(s.qrHash == null ? "" : s.qrHash)
                + ",\"reward_description\":null,\"reward_gmo_house_pay_points\":null,\"reward_image_id\":null"
                + ",\"reward_points\":null,\"reward_title\":null,\"reward_type\":0,\"reward_v2_coupon\":null"
                + ",\"reward_v2coupon_template_id\":null,\"sort_order\":" + s.sortOrder
                + ",\"stamp_image_id\":" + s.imageId
                // the keyword itself is never sent to the app: it is checked here
                + ",\"stamp_published_keyword\":\"\",\"stamp_rally_event_id\":" + e.id
                + ",\"stamp_rally_spot_details\":[],\"title\":" + quote(s.title)
                + ",\"updated_at\":" + quote(e.start) + ",\"zipcode\":\"\"}";
    }

    private static Integer intParam(StubServer.Request request, String name) {
        try {
            return Integer.valueOf(request.param(name));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static StubServer.Response ok(String data) {
        return StubServer.Response.json(200, "{\"success\":1,\"code\":200,\"message\":\"OK\",\"data\":" + data
                + ",\"additional\":null}");
    }

    private static StubServer.Response refused(int code, String message) {
        return StubServer.Response.json(code, "{\"success\":0,\"code\":" + code + ",\"message\":" + quote(message)
                + ",\"data\":null,\"additional\":null}");
    }

    private static String quote(String s) {
        if (s == null) return "null";
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
