/*
 * Lazily builds and caches two Retrofit clients for the SDK endpoint that differ only in timeouts.
 * Each is made on its first get call and reused afterward, so its base URL is whatever
 * Plotline.getInstance().getEndpoint() returned at that moment.
 */
package so.plotline.insights.Network;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import so.plotline.insights.Plotline;

public class RetrofitClients {
    public static Retrofit shortTimeoutRetrofit;
    public static Retrofit longTimeoutRetrofit;
    public static Retrofit getShortTimeoutRetrofit(){
        if (shortTimeoutRetrofit == null){
            OkHttpClient client = new OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS).build();
            // Scalars is registered first, so String and primitive bodies are handled as plain
            // text and other types fall through to Gson.
            shortTimeoutRetrofit = new Retrofit.Builder()
                    .client(client)
                    .baseUrl(Plotline.getInstance().getEndpoint())
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return shortTimeoutRetrofit;
    }
    public static Retrofit getLongTimeoutRetrofit(){
        if (longTimeoutRetrofit == null){
            // Connect stays at 30 seconds like the short client; write and read get 120.
            OkHttpClient client = new OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(120, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS).build();
            // Same converter order as the short client.
            longTimeoutRetrofit = new Retrofit.Builder()
                    .client(client)
                    .baseUrl(Plotline.getInstance().getEndpoint())
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return longTimeoutRetrofit;
    }
}
