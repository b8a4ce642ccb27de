package jp.gartador.rakuen.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import api2.ApiResult;
import api2.FetchResultFailure;
import api2.RetrofitProvider;
import app.settings.AppConfig;
import app.storage.AppSettings;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.stub.AppHost;
import jp.gartador.rakuen.stub.StartEndpoints;
import jp.gartador.rakuen.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.GET;

/** The app's two HTTP clients against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    /** A JSON API call in the shape of api.PointApi, answered through the ApiResult call adapter. */
    interface MessageApi {
        @GET("api/message/list/v2")
        Call<ApiResult<Object>> messages();
    }

    /** The user that the start registered (USER_REGIST), as the server keeps it. */
    private static StartEndpoints.Account startUser(RootActivityImpl activity) {
        AppSettings settings = AppSettings.getInstance(activity);
        StartEndpoints.Account account = StubServer.endpoints(StartEndpoints.class).account(settings.getUserId(activity.appId));
        assertNotNull(account);
        assertEquals(account.accessToken, settings.getAccessToken(activity.appId));
        return account;
    }

    private static String[] waitFor(List<String[]> results, String type) throws Exception {
        String[][] found = new String[1][];
        AppHost.waitUntil(() -> {
            for (String[] r : results) if (r[0].equals(type)) found[0] = r;
            return found[0] != null;
        }, 5000);
        assertNotNull(type, found[0]);
        return found[0];
    }

    @Test
    public void legacyXmlRequestRenewsTokenAndIsParsed() throws Exception {
        RootActivityImpl activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        StartEndpoints server = StubServer.endpoints(StartEndpoints.class);
        StartEndpoints.Account account = startUser(activity);
        List<String[]> results = new ArrayList<>();
        activity.networkAccessor.setCallback((type, body, extra) -> results.add(new String[]{type, body, extra}));

        // app settings: XML through PalletXmlLoader, read by AppConfig
        activity.networkAccessor.startRequest("APP_SETING_OMISE", activity, null, null);
        AppConfig config = new AppConfig(activity);
        config.parseXml(waitFor(results, "APP_SETING_OMISE")[1]);
        assertTrue(config.ready);
        assertEquals(server.app(activity.appId).appName, config.getAppName());

        // a stale token: the answer "token error" makes the loader sign a TokenNew request
        String old = account.accessToken;
        server.expireToken(account.usersId);
        activity.networkAccessor.startRequest("APPS_REQUEST", activity, null, "x");
        String[] renewed = waitFor(results, "TokenNew");
        assertEquals("APPS_REQUEST:x:", renewed[2]);
        assertNotEquals(old, account.accessToken);
        assertTrue(renewed[1].contains("<access_token>" + account.accessToken + "</access_token>"));
    }

    @Test
    public void jsonClientWrapsSuccessAndError() throws Exception {
        RootActivityImpl activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        StartEndpoints server = StubServer.endpoints(StartEndpoints.class);
        StartEndpoints.Account account = startUser(activity);
        StartEndpoints.Message message = server.addMessage(activity.appId, "Welcome", "Hello", 1);
        MessageApi api = RetrofitProvider.INSTANCE.getApi().create(MessageApi.class);

        Response<ApiResult<Object>> ok = api.messages().execute();
        // a message left behind would pop up at every later test's start
        server.removeMessage(message);
        assertTrue(ok.body() instanceof ApiResult.FetchResultSuccess);
        Object data = ((ApiResult.FetchResultSuccess<Object>) ok.body()).getData();
        assertNotNull(data);
        assertTrue(data.toString().contains("Welcome"));

        // the server no longer knows the token: 403, wrapped as a failure
        server.expireToken(account.usersId);
        Response<ApiResult<Object>> denied = api.messages().execute();
        assertTrue(denied.body() instanceof FetchResultFailure);
        assertEquals(403, ((FetchResultFailure) denied.body()).getResponse().code());
    }
}
