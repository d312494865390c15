package com.norvolin.android.core.network.client;

import com.norvolin.android.core.BaseApplication;
import com.norvolin.android.core.helpers.settings.SettingsHelperFactory;
import com.norvolin.android.core.network.services.BaseService;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds Retrofit services whose requests always go to the server URL currently saved in the
 * settings, so a URL changed later needs no new service.
 */
public abstract class NorvolinRestClient {

    // Retrofit needs some base URL; every request is moved off it by the interceptor
    private static final String PLACEHOLDER_URL = "http://localhost/";

    private static final OkHttpClient client = new OkHttpClient.Builder()
            .addInterceptor(chain -> chain.proceed(onCurrentBaseUrl(chain.request())))
            .build();

    private static BaseService baseService;

    private static Request onCurrentBaseUrl(Request request) throws IOException {
        String baseUrl = SettingsHelperFactory.getSettingsHelper(BaseApplication.getAppContext()).getBaseUrl();
        HttpUrl base = HttpUrl.parse(baseUrl);
        if (base == null) {
            // An IOException is what the callers catch as a failed request
            throw new IOException("No valid server URL set: \"" + baseUrl + "\"");
        }
        HttpUrl url = request.url();
        String relative = url.encodedPath().substring(1);
        if (url.encodedQuery() != null) {
            relative += "?" + url.encodedQuery();
        }
        return request.newBuilder().url(base.resolve(relative)).build();
    }

    protected static <S> S createService(Class<S> serviceClass) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(PLACEHOLDER_URL)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        return retrofit.create(serviceClass);
    }

    public static synchronized BaseService getBaseService() {
        if (baseService == null) {
            baseService = createService(BaseService.class);
        }
        return baseService;
    }
}
