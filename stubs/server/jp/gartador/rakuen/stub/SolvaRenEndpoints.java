// Stand-in server endpoints (not project code): FuturePay (SolvaRen) cards.
// - solvaren_api/ (base_url + the shipped setting solvaren_api; network.accessor.SolvaRenAccessor):
//   one JSON object posted with the app's HTTP Basic pair; "Path" names the call. The answer is a
//   JSON object written as a JSON string (quoted, its quotes escaped): the app unescapes the body
//   and drops its first and last character. A refusal carries "error"; success has none.
//   inquiry_balance (card_no, pin_code): with a PIN (the registration's check) the PIN must be the
//   card's; without one the card must be activated. Answers basic, bonus, coupon and point, each
//   {balance, expiration}, and card_rank_name (null when the card has no rank).
//   activation (card_no, account_type, amount): activates a known card.
//   inquiry_history (card_no): an activated card's bookings, newest first, each with deal_at,
//   deal_type_name and basic, bonus, coupon, point {issued, used}.
// - solvaren_api_regist/apps_id/N (the legacy XML API at base_url, ApiRequestLoader
//   "SOLVAREN_REGIST"): users_id and orix_future_pay_card_number; keeps the number as the user's
//   FuturePay card; an answer without a number is an error.
// State lives in memory: cards (added by tests) with their PIN, activation and bookings; each
// balance is the sum of the card's bookings. And each user's registered card number.
package jp.gartador.rakuen.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SolvaRenEndpoints implements StubServer.Endpoints {
    private static final String[] ACCOUNTS = {"basic", "bonus", "coupon", "point"};

    /** One booking: for each account (basic, bonus, coupon, point) the amount issued and used. */
    public static final class Booking {
        public final String dealAt;
        public final String dealTypeName;
        final int[] amounts;

        Booking(String dealAt, String dealTypeName, int[] amounts) {
            this.dealAt = dealAt;
            this.dealTypeName = dealTypeName;
            this.amounts = amounts;
        }
    }

    /** A FuturePay card. */
    public static final class Card {
        public final String number;
        final String pin;
        public boolean activated;
        public String rank;
        public String expiration;
        public final List<Booking> bookings = new ArrayList<>();

        Card(String number, String pin) {
            this.number = number;
            this.pin = pin;
        }

        /** The balance of account 0 basic, 1 bonus, 2 coupon, 3 point. */
        public int balance(int account) {
            int sum = 0;
            for (Booking b : bookings) sum += b.amounts[account * 2] - b.amounts[account * 2 + 1];
            return sum;
        }
    }

    private final Map<String, Card> cards = new LinkedHashMap<>();
    /** users id → registered card number */
    private final Map<String, String> registered = new LinkedHashMap<>();

    // ------------------------------------------------------------------ state read and set by tests

    public synchronized Card addCard(String number, String pin, String rank, String expiration) {
        Card c = new Card(number, pin);
        c.rank = rank;
        c.expiration = expiration;
        cards.put(number, c);
        return c;
    }

    /**
     * Adds a booking (oldest first); amounts are issued and used of basic, bonus, coupon and point
     * in that order.
     */
    public synchronized void addBooking(String number, String dealAt, String dealTypeName, int... amounts) {
        cards.get(number).bookings.add(new Booking(dealAt, dealTypeName, amounts));
    }

    public synchronized Card card(String number) {
        return cards.get(number);
    }

    public synchronized String registeredCard(String usersId) {
        return registered.get(usersId);
    }

    /** Forgets every card and registration. */
    public synchronized void clear() {
        cards.clear();
        registered.clear();
    }

    // ------------------------------------------------------------------ dispatch

    @Override
    public synchronized StubServer.Response handle(StubServer.Request r) throws Exception {
        if (r.path.startsWith("/solvaren_api_regist/")) {
            if (!LegacyXml.authorized(r)) return LegacyXml.unauthorized();
            String number = r.param("orix_future_pay_card_number");
            if (number == null || number.isEmpty()) return StubServer.Response.xml(LegacyXml.xml("<error>card number error</error>"));
            registered.put(LegacyXml.usersId(r), number);
            return StubServer.Response.xml(LegacyXml.xml("<result>ok</result>"));
        }
        if (!r.path.equals("/solvaren_api/")) return null;
        if (!LegacyXml.authorized(r)) return LegacyXml.unauthorized();
        JSONObject in = new JSONObject(r.body);
        Card card = cards.get(in.optString("card_no"));
        JSONObject out;
        switch (in.optString("Path")) {
            case "inquiry_balance":
                boolean pinGiven = in.has("pin_code");
                if (card == null || (pinGiven ? !card.pin.equals(in.optString("pin_code")) : !card.activated)) {
                    out = error("card or pin");
                } else {
                    out = balance(card);
                }
                break;
            case "activation":
                if (card == null) {
                    out = error("card");
                } else {
                    card.activated = true;
                    out = new JSONObject().put("card_no", card.number);
                }
                break;
            case "inquiry_history":
                out = card == null || !card.activated ? error("card") : history(card);
                break;
            default:
                out = error("path");
        }
        return new StubServer.Response(200, "application/json; charset=utf-8",
                JSONObject.quote(out.toString()).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    private static JSONObject error(String what) throws Exception {
        return new JSONObject().put("error", what);
    }

    private static JSONObject balance(Card card) throws Exception {
        JSONObject out = new JSONObject().put("card_no", card.number);
        for (int i = 0; i < ACCOUNTS.length; i++) {
            out.put(ACCOUNTS[i], new JSONObject().put("balance", String.valueOf(card.balance(i))).put("expiration", card.expiration));
        }
        out.put("card_rank_name", card.rank == null ? JSONObject.NULL : card.rank);
        return out;
    }

    private static JSONObject history(Card card) throws Exception {
        JSONArray list = new JSONArray();
        for (int n = card.bookings.size() - 1; n >= 0; n--) {
            Booking b = card.bookings.get(n);
            JSONObject item = new JSONObject().put("deal_at", b.dealAt).put("deal_type_name", b.dealTypeName);
            for (int i = 0; i < ACCOUNTS.length; i++) {
                item.put(ACCOUNTS[i], new JSONObject().put("issued", String.valueOf(b.amounts[i * 2]))
                        .put("used", String.valueOf(b.amounts[i * 2 + 1])));
            }
            list.put(item);
        }
        return new JSONObject().put("card_no", card.number).put("history", list);
    }
}
