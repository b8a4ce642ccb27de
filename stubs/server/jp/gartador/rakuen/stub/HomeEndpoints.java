// Stand-in server endpoints (not project code): the point popups of the home screen, as
// MemberPointApi asks for them through PointApi (JSON API at new_db_url):
//   GET  api/point/startup         which popups are due   -> {is_birthday_point, is_startup_point}
//   GET  api/point/birthday_point  gives the birthday point once -> {point}
//   PUT  api/point/startup_point   gives the start-up point once -> {destination, image_file_id, point}
//   POST api/point/QR?id=          gives a QR code's point once  -> {is_valid, point, shop_name, timestamp}
// Every answer is the app's ApiResponse envelope {success, code, message, data, additional}; a
// refusal is HTTP 200 with a non-200 code, which is what the app's callers test. State (what is
// still due, which QR codes exist and which are used) is kept in memory; tests set it up through
// the public methods. The points given are booked in PointEndpoints (balance and history).
package jp.gartador.rakuen.stub;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class HomeEndpoints implements StubServer.Endpoints {

    /** A QR code that gives points once. */
    private static final class QrCode {
        final int point;
        final String shopName;

        QrCode(int point, String shopName) {
            this.point = point;
            this.shopName = shopName;
        }
    }

    private int birthdayPoint;
    private boolean birthdayDue;
    private int startupPoint;
    private boolean startupDue;
    private String startupDestination = "";
    private int startupImageId;
    private final Map<String, QrCode> qrCodes = new LinkedHashMap<>();
    private final Set<String> usedQrCodes = new HashSet<>();

    /** A birthday point of this size is due (given at the next birthday_point request). */
    public synchronized void setBirthdayPoint(int point) {
        birthdayPoint = point;
        birthdayDue = point > 0;
    }

    /** A start-up point of this size is due, with the page and image its popup shows. */
    public synchronized void setStartupPoint(int point, String destination, int imageFileId) {
        startupPoint = point;
        startupDue = point > 0;
        startupDestination = destination;
        startupImageId = imageFileId;
    }

    /** A QR code (the query of the app's launch URI) that gives this point once. */
    public synchronized void addQrCode(String id, int point, String shopName) {
        qrCodes.put(id, new QrCode(point, shopName));
        usedQrCodes.remove(id);
    }

    public synchronized int balance() {
        return points().balance();
    }

    /** The points given here are booked with the member's other points. */
    private static PointEndpoints points() {
        return StubServer.endpoints(PointEndpoints.class);
    }

    public synchronized void reset() {
        birthdayDue = false;
        startupDue = false;
        qrCodes.clear();
        usedQrCodes.clear();
    }

    @Override
    public synchronized StubServer.Response handle(StubServer.Request request) {
        String path = request.path;
        if (path.endsWith("/api/point/startup") && request.method.equals("GET")) {
            return ok("{\"is_birthday_point\":" + birthdayDue + ",\"is_startup_point\":" + startupDue + "}");
        }
        if (path.endsWith("/api/point/birthday_point") && request.method.equals("GET")) {
            if (!birthdayDue) {
                return refused(404, "no birthday point is due");
            }
            birthdayDue = false;
            points().earn(birthdayPoint, "", "誕生日ポイント");
            return ok("{\"point\":" + birthdayPoint + "}");
        }
        if (path.endsWith("/api/point/startup_point") && request.method.equals("PUT")) {
            if (!startupDue) {
                return refused(404, "no start-up point is due");
            }
            startupDue = false;
            points().earn(startupPoint, "", "起動ポイント");
            return ok("{\"destination\":" + quote(startupDestination) + ",\"image_file_id\":" + startupImageId
                    + ",\"point\":" + startupPoint + "}");
        }
        if (path.endsWith("/api/point/QR") && request.method.equals("POST")) {
            String id = request.param("id");
            QrCode code = id == null ? null : qrCodes.get(id);
            if (code == null) {
                return refused(404, "unknown QR code");
            }
            if (!usedQrCodes.add(id)) {
                return refused(409, "this QR code has been used");
            }
            points().earn(code.point, code.shopName, "QRポイント");
            String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            return ok("{\"is_valid\":true,\"point\":" + code.point + ",\"shop_name\":" + quote(code.shopName)
                    + ",\"timestamp\":" + quote(now) + "}");
        }
        return null;
    }

    private static StubServer.Response ok(String data) {
        return StubServer.Response.json(200, "{\"success\":1,\"code\":200,\"message\":\"OK\",\"data\":" + data
                + ",\"additional\":null}");
    }

    private static StubServer.Response refused(int code, String message) {
        return StubServer.Response.json(200, "{\"success\":0,\"code\":" + code + ",\"message\":" + quote(message)
                + ",\"data\":null,\"additional\":null}");
    }

    private static String quote(String s) {
        if (s == null) return "null";
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
