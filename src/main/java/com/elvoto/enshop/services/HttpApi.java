/*
 * Declares the backend's REST endpoints as Retrofit methods; Retrofit generates the implementation
 * when ApiInterface's client creates this interface. Each method returns a Call that runs once, by
 * execute or enqueue. Request bodies and replies are converted to and from JSON by the client's
 * Jackson converter. Placeholders in braces are filled from the matching @Path arguments, and
 * multipart methods send a file part alongside any other parts.
 */
package com.elvoto.enshop.services;

import com.prisazo.model.BusinessCategoryVO;
import com.prisazo.model.BusinessVO;
import com.prisazo.model.CountingOrderVO;
import com.prisazo.model.CountingVO;
import com.prisazo.model.InventoryOrderVO;
import com.prisazo.model.InventoryPageVO;
import com.prisazo.model.InventoryVO;
import com.prisazo.model.OrderDetailsVO;
import com.prisazo.model.OrderVO;
import com.prisazo.model.UserAddressVO;
import com.prisazo.model.UserVO;

import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;

public interface HttpApi {

    /**
     * Default base address, used unless the enshop.baseUrl system property gives another. It ends
     * in "/", as Retrofit requires.
     */
    String BASE_URL = "https://api.shop-backend.example/";

    /**
     * The argument fills {mobile}, and Retrofit URL-encodes path values by default.
     */
    @GET("user/v1/get-userid-using-mobilenumber/{mobile}")
    Call<String> checkExistingUser(@Path("mobile") String mobile);

    @GET("user/v1/get-user-info/{userId}")
    Call<UserVO> getUserDatas(@Path("userId") String userId);

    @GET("user/v1/get-user-Address-info/{addressId}")
    Call<UserAddressVO> getDeliveryAddress(@Path("addressId") String addressId);

    @GET("user/v1/get-addresslist/{userId}")
    Call<List<UserAddressVO>> getAddressList(@Path("userId") String userId);

    @Multipart
    @POST("order/v1/upload-image/{imagetype}/{orderId}")
    Call<ResponseBody> uploadBillImage(@Part MultipartBody.Part file, @Part("description") RequestBody description, @Path("imagetype") String imageType, @Path("orderId") String orderId);

    /**
     * A leading "/" resolves from the host root, dropping any path in the base URL. With a base
     * path of "/v2/", "user/v1/login" goes to "/v2/user/v1/login", but
     * "/inventory/v1/add-to-inventory" stays "/inventory/v1/add-to-inventory".
     */
    @Multipart
    @POST("/inventory/v1/upload-inventory-image/{inventoryId}")
    Call<ResponseBody> uploadInventoryImage(@Part MultipartBody.Part file, @Path("inventoryId") String inventoryId);

    @Multipart
    @POST("business/v1/upload-image-using-businessid/{businessId}")
    Call<ResponseBody> uploadBusinessProfileImage(@Part MultipartBody.Part file, @Path("businessId") String businessId);

    @POST("user/v1/signup")
    Call<UserVO> signUp(@Body UserVO signUp);

    @GET("business/v1/get-business-info/{userId}")
    Call<BusinessVO> getBusinessId(@Path("userId") String userId);

    @GET("business/v1/get-business-info-for-business/{businessId}")
    Call<BusinessVO> getBusinessInfo(@Path("businessId") String businessId);

    @POST("business/v1/create")
    Call<BusinessVO> createbusiness(@Body BusinessVO businessVO);

    @GET("business/v1/download-image-using-businessid/{businessId}")
    Call<ResponseBody> downloadBusinessImage(@Path("businessId") String businessId);

    @POST("user/v1/create-new-user-byshop")
    Call<UserVO> createNewUser(@Body UserVO userVO);

    /**
     * getOrderList and getOrderListForBusiness post the same status list to the same path. They
     * differ only in how the reply is read: as a list of orders or as one InventoryOrderVO.
     */
    @POST("order/v1/get-orders-list-for-business-and-status")
    Call<List<OrderVO>> getOrderList(@Body List<String> statues);

    @POST("order/v1/get-orders-list-for-business-and-status")
    Call<InventoryOrderVO> getOrderListForBusiness(@Body List<String> statues);

    @GET("inventory/v1/get-order-details-for-order/{orderId}")
    Call<List<OrderDetailsVO>> getOrderDetailsListForOrder(@Path("orderId") String orderId);

    @GET("order/v1/get-order-info/{orderId}")
    Call<OrderVO> getOrderInfo(@Path("orderId") String orderId);

    @POST("order/v1/update-order-using-orderid")
    Call<OrderVO> changeStatus(@Body OrderVO orderVO);

    @GET("order/v1/get-orders-count-for-business-and-status/{businessId}")
    Call<CountingOrderVO> getOrderCount(@Path("businessId") String businessId);

    /**
     * The reply is kept as a raw ResponseBody, so the caller parses it itself.
     */
    @POST("user/v1/login")
    Call<ResponseBody> logIn(@Body LoginVO loginVO);

    @POST("user/v1/updatetoken")
    Call<ResponseBody> updateFirebaseToken(@Body UserVO userVO);

    @GET("order/v1/download-image/{imagetype}/{orderId}")
    Call<ResponseBody> downloadOrderImage(@Path("imagetype") String imageType, @Path("orderId") String orderId);

    /**
     * craeteAddress and createAddress use the same path and the same body and reply types.
     */
    @POST("user/v1/createaddress")
    Call<UserAddressVO> craeteAddress(@Body UserAddressVO userAddressVO);

    @POST("order/v1/get-order-number")
    Call<CountingVO> getSummaryReport(@Body CountingVO countingVO);

    @POST("user/v1/update-password")
    Call<UserVO> updatePassword(@Body UserVO userVO);

    @GET("user/v1/download-image-using-userid/{userId}")
    Call<ResponseBody> downloadProfileImage(@Path("userId") String userId);

    @GET("inventory/v1/get-inventory-list/{businessId}")
    Call<List<InventoryVO>> getInventoryList(@Path("businessId") String businessID);

    /**
     * The int page index is written into the path as decimal text; for example, 0 becomes "0".
     */
    @GET("inventory/v1/get-inventory-list-page/{businessId}/{pageIndex}")
    Call<InventoryPageVO> getInventoryListPaginationList(@Path("businessId") String businessID, @Path("pageIndex") int index);

    @GET("inventory/v1/get-inventory-full-info/{inventoryId}")
    Call<InventoryVO> getInventoryProductInfo(@Path("inventoryId") String inventoryId);

    @POST("order/v1/create-with-inventory")
    Call<OrderVO> createOrder(@Body InventoryOrderVO inventoryOrderVO);

    @POST("/inventory/v1/add-to-inventory")
    Call<InventoryVO> addProductToInventory(@Body InventoryVO inventoryVO);

    /**
     * CreateCategory posts the business id and the trimmed name here, and the reply carries the
     * new category id.
     */
    @POST("businesscategory/v1/create-business-category")
    Call<BusinessCategoryVO> createCategoryInventory(@Body BusinessCategoryVO businessCategoryVO);

    @POST("/inventory/v1/update-inventory-info")
    Call<InventoryVO> updateInventoryInfo(@Body InventoryVO inventoryVO);

    /**
     * CreateCategory fills its spinner from this list; the leading "/" makes the path start at the
     * host root.
     */
    @GET("/businesscategory/v1/get-business-category-list/{businessId}")
    Call<List<BusinessCategoryVO>> getBusinessCategoryList(@Path("businessId") String businessId);

    @GET("/businesscategory/v1/get-business-category-info/{categoryId}")
    Call<BusinessCategoryVO> getBusinessCategoryInfo(@Path("categoryId") String categoryId);

    /**
     * Sent as a GET, with the inventory id in the path as its only input.
     */
    @GET("/inventory/v1/delete-inventory-info/{inventoryId}")
    Call<ResponseBody> deleteInventoryItem(@Path("inventoryId") String inventoryId);

    /**
     * The InventoryVO part is named "inventoryVO" and is converted by Jackson into a JSON part
     * sent beside the file part.
     */
    @Multipart
    @POST("/inventory/v1/add-to-inventory-with-image")
    Call<InventoryVO> addProductToInventoryWithImage(@Part MultipartBody.Part file, @Part("inventoryVO") InventoryVO inventoryVO);

    @GET("user/v1/get-business-address/{businessId}")
    Call<List<UserAddressVO>> getBusinessAddress(@Path("businessId") String businessId);

    @POST("user/v1/createaddress")
    Call<UserAddressVO> createAddress(@Body UserAddressVO userAddressVO);
}
