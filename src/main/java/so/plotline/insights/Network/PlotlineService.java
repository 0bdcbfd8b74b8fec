/*
 * Declares the backend endpoints as a Retrofit interface; ApiRequests turns it into a callable
 * proxy with create() for each request. Every POST method except init fixes a JSON Content-Type,
 * takes the same seven identity headers and passes the body as a pre-serialised string. The one
 * PUT method sends a raw file to a caller-supplied absolute URL.
 */
package so.plotline.insights.Network;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Url;

public interface PlotlineService {

    @Headers("Content-Type: application/json")
    @POST("/sdk/campaign/trigger")
    Call<ResponseBody> triggerCampaign(
            @Header("api-key") String apiKey,
            @Header("ref-id") String refId,
            @Header("locale") String locale,
            @Header("sdk") String sdk,
            @Header("platform") String platform,
            @Header("app-version") String appVersion,
            @Header("test-user") String testUser,
            @Body String jsonBody
    );

    /**
     * It has the extra test-user-token header, so it takes nine arguments where the other POSTs
     * take eight.
     */
    @Headers("Content-Type: application/json")
    @POST("/sdk/page/get-upload-url")
    Call<ResponseBody> getUploadUrl(
            @Header("api-key") String apiKey,
            @Header("ref-id") String refId,
            @Header("locale") String locale,
            @Header("sdk") String sdk,
            @Header("platform") String platform,
            @Header("app-version") String appVersion,
            @Header("test-user") String testUser,
            @Header("test-user-token") String testUserToken,
            @Body String jsonBody
    );

    @PUT
    Call<ResponseBody> uploadFile(
            @Url String url,
            @Body RequestBody file
    );

    @Headers("Content-Type: application/json")
    @POST("/sdk/attribute/register")
    Call<ResponseBody> registerAttribute(
            @Header("api-key") String apiKey,
            @Header("ref-id") String refId,
            @Header("locale") String locale,
            @Header("sdk") String sdk,
            @Header("platform") String platform,
            @Header("app-version") String appVersion,
            @Header("test-user") String testUser,
            @Body String jsonBody
    );

    @Headers("Content-Type: application/json")
    @POST("/sdk/event/register")
    Call<ResponseBody> registerEvent(
            @Header("api-key") String apiKey,
            @Header("ref-id") String refId,
            @Header("locale") String locale,
            @Header("sdk") String sdk,
            @Header("platform") String platform,
            @Header("app-version") String appVersion,
            @Header("test-user") String testUser,
            @Body String jsonBody
    );

    @Headers("Content-Type: application/json")
    @POST("/sdk/event/track")
    Call<ResponseBody> trackEvent(
            @Header("api-key") String apiKey,
            @Header("ref-id") String refId,
            @Header("locale") String locale,
            @Header("sdk") String sdk,
            @Header("platform") String platform,
            @Header("app-version") String appVersion,
            @Header("test-user") String testUser,
            @Body String jsonBody
    );

    @Headers("Content-Type: application/json")
    @POST("/sdk/save-response")
    Call<ResponseBody> saveResponse(
            @Header("api-key") String apiKey,
            @Header("ref-id") String refId,
            @Header("locale") String locale,
            @Header("sdk") String sdk,
            @Header("platform") String platform,
            @Header("app-version") String appVersion,
            @Header("test-user") String testUser,
            @Body String jsonBody
    );

    @Headers("Content-Type: application/json")
    @POST("/sdk/page/register")
    Call<ResponseBody> registerPage(
            @Header("api-key") String apiKey,
            @Header("ref-id") String refId,
            @Header("locale") String locale,
            @Header("sdk") String sdk,
            @Header("platform") String platform,
            @Header("app-version") String appVersion,
            @Header("test-user") String testUser,
            @Body String jsonBody
    );

    @POST("/sdk/init")
    Call<ResponseBody> init(
            @Header("api-key") String apiKey,
            @Header("ref-id") String refId,
            @Header("locale") String locale,
            @Header("sdk") String sdk,
            @Header("platform") String platform,
            @Header("app-version") String appVersion,
            @Header("test-user") String testUser,
            @Body String jsonBody
    );

    /**
     * The body's optional journeyId decides on the server side whether the action is tied to a
     * journey.
     */
    @Headers("Content-Type: application/json")
    @POST("/sdk/flow/save-action")
    Call<ResponseBody> saveFlowAction(
            @Header("api-key") String apiKey,
            @Header("ref-id") String refId,
            @Header("locale") String locale,
            @Header("sdk") String sdk,
            @Header("platform") String platform,
            @Header("app-version") String appVersion,
            @Header("test-user") String testUser,
            @Body String jsonBody
    );
}
