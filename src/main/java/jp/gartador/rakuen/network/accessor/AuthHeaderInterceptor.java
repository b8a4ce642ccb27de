package jp.gartador.rakuen.network.accessor;

import okhttp3.b0_2;
import okhttp3.d0_2;
import okhttp3.w_2;

public class AuthHeaderInterceptor implements w_2 {
    @Override
    public d0_2 b(w_2.a_2 chain) {
        b0_2.a_2 header = chain.a().i();
        // The authorization header is always set; the four app headers below are added only when
        // both access token and user id are non-empty.
        header = header.e("authorization", AuthHeaderProvider.INSTANCE.getAuthorization());

            if(AuthHeaderProvider.INSTANCE.getAccessToken().length() > 0
                    && AuthHeaderProvider.INSTANCE.getUserId().length() > 0) {
                header
                        .e("x-omise-app-access-token", AuthHeaderProvider.INSTANCE.getAccessToken())
                        .e("x-omise-app-app-id", AuthHeaderProvider.INSTANCE.getAppId())
                        .e("x-omise-app-user-id", AuthHeaderProvider.INSTANCE.getUserId())
                        .e("x-omise-app-users-id", AuthHeaderProvider.INSTANCE.getUserId());
            }

        return chain.b(header.b());
    }
}
