// Stand-in server part (not project code): the account API at new_db_url that the account and
// settings screens call (ApiRequestRepository, UserAnswerRepository):
// - api/config (the app config: profile questions, terms, login screen, profile columns);
// - api/signup/new, activate, republish (sign-up with a verification code);
// - api/auth/login, logout, token;
// - api/password_reset/publish, update and api/user/password/update;
// - api/user/email/update, activate, republish;
// - api/user/profile (GET/PUT), api/user/free_question (GET/PUT), api/user/birthday, api/user/cancel.
// The birthday is the one of MemberEndpoints' member data (USER_BIRTHDAY): sign-up sets it, and
// api/user/birthday sets it once for any app user the request names.
// Requests that act for a user carry the token headers (x-omise-app-user-id,
// x-omise-app-access-token); the token must be the user's current one (StartEndpoints' account).
// Answers follow the parsing in the view models: {"success":1,"data":{...}} or
// {"success":0,"code":..,"message":..}. State lives in memory: sign-up stores the account with its
// password, activation checks the code it issued, a login checks the stored password.
package jp.gartador.rakuen.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

public class AccountEndpoints implements StubServer.Endpoints {

    /** A member account created by sign-up. */
    public static final class Member {
        public final String usersId;
        public String email;
        public String password;
        public String gender;
        public String zipCode;
        public boolean activated;
        public boolean cancelled;
        public String cancelNote;
        /** The code that sign-up or republish sent last. */
        public String verificationCode;
        /** A temporary password issued by password reset (login answers 110 with it). */
        public String temporaryPassword;
        /** The new address of an e-mail change and the code sent for it. */
        public String pendingEmail;
        public String emailCode;
        public boolean loggedIn;
        public final JSONObject profile = new JSONObject();
        public JSONArray answers = new JSONArray();

        Member(String usersId) {
            this.usersId = usersId;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Member> members = new LinkedHashMap<>();
    /** The app config served at api/config. */
    public JSONObject config;

    public AccountEndpoints() {
        try {
            config = defaultConfig();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------ state for tests

    public synchronized Member member(String email) {
        for (Member m : members.values()) if (m.email.equalsIgnoreCase(email)) return m;
        return null;
    }

    public synchronized Member memberById(String usersId) {
        return members.get(normalize(usersId));
    }

    // ------------------------------------------------------------------ dispatch

    @Override
    public synchronized StubServer.Response handle(StubServer.Request r) throws Exception {
        switch (r.path) {
            case "/api/config": return ok(config);
            case "/api/signup/new": return signUp(r);
            case "/api/signup/activate": return activate(r);
            case "/api/signup/republish": return republish(r);
            case "/api/auth/login": return login(r);
            case "/api/auth/logout": return logout(r);
            case "/api/auth/token": return token(r);
            case "/api/password_reset/publish": return resetPublish(r);
            case "/api/password_reset/update": return resetUpdate(r);
            case "/api/user/password/update": return passwordUpdate(r);
            case "/api/user/email/update": return emailUpdate(r);
            case "/api/user/email/activate": return emailActivate(r);
            case "/api/user/email/republish": return emailRepublish(r);
            case "/api/user/profile": return profile(r);
            case "/api/user/free_question": return freeQuestion(r);
            case "/api/user/birthday": return birthday(r);
            case "/api/user/cancel": return cancel(r);
            default: return null;
        }
    }

    // ------------------------------------------------------------------ sign-up

    private StubServer.Response signUp(StubServer.Request r) throws Exception {
        JSONObject in = new JSONObject(r.body);
        String email = in.optString("email");
        String password = in.optString("password");
        if (email.isEmpty() || password.isEmpty()) return fail(400, "email and password are required");
        Member existing = member(email);
        if (existing != null && existing.activated) return fail(409, "このメールアドレスは既に登録されています");
        // the app signs up as the user it already is (user registration at start); without the
        // token headers a new app user is registered
        StartEndpoints.Account account = authorized(r);
        if (account == null) {
            account = StubServer.endpoints(StartEndpoints.class).createAccount(in.optString("app_id", "1"));
        }
        Member m = members.get(account.usersId);
        if (m == null) {
            m = new Member(account.usersId);
            members.put(account.usersId, m);
        }
        m.email = email;
        m.password = password;
        m.gender = in.optString("gender");
        m.zipCode = in.optString("zip_code");
        if (!in.optString("birthday").isEmpty()) memberData().setBirthday(account.usersId, in.optString("birthday"));
        m.activated = false;
        m.verificationCode = newCode();
        return ok(new JSONObject().put("user_id", account.usersId).put("access_token", account.accessToken));
    }

    private StubServer.Response activate(StubServer.Request r) throws Exception {
        Member m = signedInMember(r);
        if (m == null) return forbidden();
        String code = r.param("verification_code");
        if (code == null || !code.equals(m.verificationCode)) return fail(400, "認証コードが正しくありません");
        m.activated = true;
        m.verificationCode = null;
        return ok(new JSONObject());
    }

    private StubServer.Response republish(StubServer.Request r) throws Exception {
        Member m = signedInMember(r);
        if (m == null) return forbidden();
        if (m.activated) return fail(400, "認証済みです");
        m.verificationCode = newCode();
        return ok(new JSONObject());
    }

    // ------------------------------------------------------------------ login

    private StubServer.Response login(StubServer.Request r) throws Exception {
        JSONObject in = new JSONObject(r.body);
        Member m = member(in.optString("email"));
        String password = in.optString("password");
        if (m == null || !(password.equals(m.password) || password.equals(m.temporaryPassword))) {
            return reason(401);   // refused: a code that the login screen reads as a wrong e-mail or password
        }
        if (!m.activated) return reason(410);
        if (m.cancelled) return reason(420);
        StartEndpoints.Account account = StubServer.endpoints(StartEndpoints.class).account(m.usersId);
        String token = newSecret();
        if (account != null) account.accessToken = token;
        if (password.equals(m.temporaryPassword)) {
            // a temporary password only lets the user set a new one
            return ok(new JSONObject().put("authentication", 1).put("reason", 110)
                    .put("user", new JSONObject().put("user_id", m.usersId).put("access_token", token)));
        }
        m.loggedIn = true;
        JSONObject user = new JSONObject()
                .put("id", Integer.parseInt(m.usersId)).put("apps_id", account == null ? 1 : Integer.parseInt(account.appId))
                .put("combined_app", 0).put("membership_card_design_changeable", 0).put("oid", 0)
                .put("push_message_badge", 0).put("push_message_on_flag", 1).put("rankup_count", 0)
                .put("sakura_sync_flag", 0).put("stamp_count", 0)
                .put("membership_email", m.email).put("gender", m.gender).put("birthday", memberData().birthday(m.usersId))
                .put("transfer_id", "T" + m.usersId);
        return ok(new JSONObject().put("authentication", 1).put("reason", 100)
                .put("user", new JSONObject().put("user", user).put("access_token", token)));
    }

    private StubServer.Response logout(StubServer.Request r) throws Exception {
        Member m = signedInMember(r);
        if (m == null) return forbidden();
        m.loggedIn = false;
        return ok(new JSONObject());
    }

    private StubServer.Response token(StubServer.Request r) throws Exception {
        Member m = signedInMember(r);
        return ok(new JSONObject().put("result", m != null && m.loggedIn));
    }

    // ------------------------------------------------------------------ passwords

    private StubServer.Response resetPublish(StubServer.Request r) throws Exception {
        JSONObject in = new JSONObject(r.body);
        Member m = member(in.optString("email"));
        boolean matches = m != null && m.activated
                && (in.has("zip_code") ? in.optString("zip_code").equals(m.zipCode)
                : in.optString("birthday").replace("-", "/").equals(memberData().birthday(m.usersId).replace("-", "/")));
        if (!matches) return fail(404, "入力された情報に一致する会員が見つかりません");
        m.temporaryPassword = newCode() + "Aa";
        return ok(new JSONObject());
    }

    private StubServer.Response resetUpdate(StubServer.Request r) throws Exception {
        JSONObject in = new JSONObject(r.body);
        String onetime = in.optString("onetime_token");
        for (Member m : members.values()) {
            if (onetime.equals(m.temporaryPassword)) {
                m.password = in.optString("password");
                m.temporaryPassword = null;
                return ok(new JSONObject());
            }
        }
        return fail(400, "トークンが正しくありません");
    }

    private StubServer.Response passwordUpdate(StubServer.Request r) throws Exception {
        Member m = signedInMember(r);
        if (m == null) return forbidden();
        JSONObject in = new JSONObject(r.body);
        String old = in.optString("old_password");
        if (!(old.equals(m.password) || old.equals(m.temporaryPassword))) return fail(400, "現在のパスワードが違います");
        m.password = in.optString("new_password");
        m.temporaryPassword = null;
        return ok(new JSONObject());
    }

    // ------------------------------------------------------------------ e-mail change

    private StubServer.Response emailUpdate(StubServer.Request r) throws Exception {
        Member m = signedInMember(r);
        if (m == null) return forbidden();
        String email = r.param("email");
        if (email == null || email.isEmpty()) return fail(400, "email is required");
        Member other = member(email);
        if (other != null && other != m) return fail(409, "このメールアドレスは既に登録されています");
        m.pendingEmail = email;
        m.emailCode = newCode();
        return ok(new JSONObject());
    }

    private StubServer.Response emailActivate(StubServer.Request r) throws Exception {
        Member m = signedInMember(r);
        if (m == null) return forbidden();
        String code = r.param("verification_code");
        if (m.pendingEmail == null || code == null || !code.equals(m.emailCode)) return fail(400, "認証コードが正しくありません");
        m.email = m.pendingEmail;
        m.pendingEmail = null;
        m.emailCode = null;
        return ok(new JSONObject());
    }

    private StubServer.Response emailRepublish(StubServer.Request r) throws Exception {
        Member m = signedInMember(r);
        if (m == null) return forbidden();
        if (m.pendingEmail == null) return fail(400, "変更中のメールアドレスがありません");
        m.emailCode = newCode();
        return ok(new JSONObject());
    }

    // ------------------------------------------------------------------ profile

    private StubServer.Response profile(StubServer.Request r) throws Exception {
        Member m = signedInMember(r);
        if (m == null) return forbidden();
        if (r.method.equals("GET")) {
            JSONObject p = new JSONObject(m.profile.toString());
            if (!p.has("gender")) p.put("gender", m.gender);
            if (!p.has("birthday")) p.put("birthday", memberData().birthday(m.usersId));
            if (!p.has("zip_code")) p.put("zip_code", m.zipCode);
            return ok(new JSONObject().put("profile", p));
        }
        JSONObject in = new JSONObject(r.body).getJSONObject("profile");
        for (java.util.Iterator<String> it = in.keys(); it.hasNext(); ) {
            String k = it.next();
            m.profile.put(k, in.get(k));
        }
        return ok(new JSONObject().put("profile", m.profile));
    }

    private StubServer.Response freeQuestion(StubServer.Request r) throws Exception {
        Member m = signedInMember(r);
        if (m == null) return forbidden();
        if (r.method.equals("GET")) return ok(new JSONObject().put("answer", m.answers));
        // the body maps question ids to answers: {"7":"Yes","8":["a","b"]}
        JSONObject in = new JSONObject(r.body);
        JSONObject sent = in.optJSONObject("answer") != null ? in.getJSONObject("answer") : in;
        JSONArray answers = new JSONArray();
        for (java.util.Iterator<String> it = sent.keys(); it.hasNext(); ) {
            String k = it.next();
            answers.put(new JSONObject().put("question_id", Integer.parseInt(k)).put("value", sent.get(k)));
        }
        m.answers = answers;
        return ok(new JSONObject().put("answer", answers));
    }

    private StubServer.Response birthday(StubServer.Request r) throws Exception {
        StartEndpoints.Account a = authorized(r);
        if (a == null) return forbidden();
        String birthday = new JSONObject(r.body).optString("birthday");
        if (birthday.isEmpty()) return fail(400, "birthday is required");
        // a registered birthday is not changed again
        if (!memberData().birthday(a.usersId).isEmpty()) return ok(new JSONObject().put("is_updated", 0));
        memberData().setBirthday(a.usersId, birthday);
        return ok(new JSONObject().put("is_updated", 1));
    }

    private StubServer.Response cancel(StubServer.Request r) throws Exception {
        Member m = signedInMember(r);
        if (m == null) return forbidden();
        m.cancelled = true;
        m.loggedIn = false;
        m.cancelNote = r.param("note");
        return ok(new JSONObject());
    }

    // ------------------------------------------------------------------ helpers

    /** The app user whose token headers the request carries, when the token is its current one. */
    private StartEndpoints.Account authorized(StubServer.Request r) {
        String usersId = r.header("x-omise-app-user-id");
        String token = r.header("x-omise-app-access-token");
        if (usersId == null || token == null) return null;
        StartEndpoints.Account a = StubServer.endpoints(StartEndpoints.class).account(normalize(usersId));
        return a != null && token.equals(a.accessToken) ? a : null;
    }

    private static MemberEndpoints memberData() {
        return StubServer.endpoints(MemberEndpoints.class);
    }

    private Member signedInMember(StubServer.Request r) {
        StartEndpoints.Account a = authorized(r);
        return a == null ? null : members.get(a.usersId);
    }

    /** The app pads user ids with zeros ("0001001"); the accounts are kept without. */
    private static String normalize(String usersId) {
        try {
            return String.valueOf(Long.parseLong(usersId.trim()));
        } catch (NumberFormatException e) {
            return usersId;
        }
    }

    private String newCode() {
        return String.format("%06d", random.nextInt(1_000_000));
    }

    private String newSecret() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 24; i++) s.append("0123456789abcdef".charAt(random.nextInt(16)));
        return s.toString();
    }

    private static StubServer.Response ok(JSONObject data) throws Exception {
        return StubServer.Response.json(200, new JSONObject().put("success", 1).put("data", data).toString());
    }

    private static StubServer.Response reason(int reason) throws Exception {
        return ok(new JSONObject().put("authentication", 0).put("reason", reason));
    }

    private static StubServer.Response fail(int code, String message) throws Exception {
        return StubServer.Response.json(200, new JSONObject().put("success", 0).put("code", code).put("message", message).toString());
    }

    private static StubServer.Response forbidden() throws Exception {
        return StubServer.Response.json(200, new JSONObject().put("success", 0).put("code", 403).put("message", "authentication error").toString());
    }

    private static JSONObject defaultConfig() throws Exception {
        JSONObject q1 = new JSONObject().put("question_id", 1).put("category", 2).put("is_required", 1)
                .put("title", "ご来店のきっかけ").put("options", new JSONArray().put("チラシ").put("友人の紹介").put("その他")).put("unit", JSONObject.NULL);
        JSONObject q2 = new JSONObject().put("question_id", 2).put("category", 1).put("is_required", 0)
                .put("title", "ご要望").put("options", JSONObject.NULL).put("unit", JSONObject.NULL);
        return new JSONObject()
                .put("birthday_coupon_setting", new JSONObject().put("id", 1).put("app_id", 1).put("is_enabled", 1)
                        .put("coupon_image_file_id", JSONObject.NULL).put("created_at", JSONObject.NULL).put("updated_at", JSONObject.NULL))
                .put("questions", new JSONArray().put(q1).put(q2))
                .put("term", new JSONObject().put("app_id", 1).put("id", 1).put("term_text", "利用規約：本アプリの会員規約に同意のうえご登録ください。")
                        .put("created_at", JSONObject.NULL).put("updated_at", JSONObject.NULL))
                .put("user_property_columns", new JSONArray().put(new JSONObject().put("app_id", 1).put("id", 1)
                        .put("is_required_address", 0).put("is_required_birthday", 1).put("is_required_gender", 1)
                        .put("is_required_tel", 0).put("created_at", JSONObject.NULL).put("updated_at", JSONObject.NULL)));
    }
}
