/*
 * Retrofit declarations for two POSTs to a verify path, each returning UKeyResponse.
 */
package uz.yt.eimzo.network;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

import uz.yt.eimzo.dto.UKeyResponse;

public interface ApiService {
    @FormUrlEncoded
    @POST("api/dl/verify")
    Call<UKeyResponse> docs_sign(@FieldMap HashMap<String, Object> bodyRequest);

    /**
     * The leading slash makes Retrofit resolve this from the host root, dropping any base URL
     * path; the map is sent as a converted body, not as form fields.
     */
    @POST("/dl/verify")
    Call<UKeyResponse> user_auth(@Body HashMap<String, Object> bodyRequest);

}
