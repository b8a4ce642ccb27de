/*
 * OkHttp interceptor that rebuilds each outgoing request. It always sets a basic authorization
 * header from AuthHeaderProvider.INSTANCE and adds user identity headers when a profile exists,
 * then proceeds down the chain.
 */
package jp.gartador.rakuen.network.accessor;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class AuthHeaderInterceptor implements Interceptor {
    @Override
    public Response intercept(Interceptor.Chain chain) throws java.io.IOException {
        Request.Builder header = chain.request().newBuilder();
        header = header.header("authorization", AuthHeaderProvider.INSTANCE.basicAuthHeader());

            // Identity headers are added only when both profile strings are non-empty. header()
            // replaces any existing value of the same name instead of appending.
            if(AuthHeaderProvider.INSTANCE.getUserProfile().length() > 0
                    && AuthHeaderProvider.INSTANCE.getUserProfileRaw().length() > 0) {
                header
                        .header("x-omise-app-access-token", AuthHeaderProvider.INSTANCE.getUserProfile())
                        .header("x-omise-app-app-id", AuthHeaderProvider.INSTANCE.getAccessToken())
                        .header("x-omise-app-user-id", AuthHeaderProvider.INSTANCE.getUserProfileRaw())
                        .header("x-omise-app-users-id", AuthHeaderProvider.INSTANCE.getUserProfileRaw());
            }

        return chain.proceed(header.build());
    }
}
