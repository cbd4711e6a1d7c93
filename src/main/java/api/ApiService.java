/*
 * Declares the Retrofit calls to the OTA server: a POST that sends a query and parses the answer,
 * a HEAD for headers only, and a GET for the file.
 */
package api;

import com.example.new_line.net.bean.OtaRequest;
import com.example.new_line.net.bean.OtaResponse;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HEAD;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * The OTA server's calls; every one takes the absolute URL it goes to.
 */
public interface ApiService {
    @POST
    Call<OtaResponse> queryOta(@Url String url, @Body OtaRequest request);

    @HEAD
    Call<Void> fetchHeaders(@Url String url);

    @Streaming
    @GET
    Call<ResponseBody> download(@Header("Range") String range, @Url String url);
}
