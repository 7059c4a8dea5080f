/*
 * Declares the REST calls in Retrofit's asynchronous style: each method returns void and hands its
 * parsed reply to the Callback. Every call sends an Authorization header; checkIn posts
 * form-encoded fields, while the QR and place calls put their argument into the URL path.
 */
package com.pelrivia.util;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.Path;

public interface AWServer {
	
	@FormUrlEncoded
	@POST("/api/visit/create/")
	void checkIn(@Header("Authorization") String authorization, @Field("company_id") String companyId, 
			@Field("latitude") String lat, @Field("longitude") String lng, @Field("force_visit") String force_visit,
			Callback<AWCheckInResponse> cb);
	
	@POST("/api/qr/{url}")
	void checkQrCodeUrl(@Header("Authorization") String authorization, @Path(value = "url") String url,
			Callback<AWQRCodeResponse> cb);	

	@GET("/api/places/{place_id}/")
	void getPlace(@Header("Authorization") String authorization, @Path(value = "place_id") String placeId,
			Callback<AWPlace> cb);	
}
