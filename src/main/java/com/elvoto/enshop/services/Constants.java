/*
 * Holds shared constants: preference file and key names, intent extra keys and codes, order status
 * strings, and media and upload settings. Nothing here is computed. Callers store, look up or
 * compare by these exact values, so changing a string changes what is read or matched.
 */
package com.elvoto.enshop.services;

public class Constants {

    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    public static final String IMAGE_UPLOAD_FILE_NAME = "uploadFileRequest";
    public static final String KEY_IMAGE_STORAGE_PATH = "image_path";
    public static final String VIDEO_EXTENSION = "mp4";
    public static final String IMAGE_EXTENSION = "jpg";
    public static final String GALLERY_DIRECTORY_NAME = "PrisaZo";
    public static final int BITMAP_SAMPLE_SIZE = 8;
    /**
     * Name of the shared preferences file that holds the business id, the auth token and the
     * chosen category id, as read and written by CreateCategory and ApiInterface.
     */
    public static final String PREFS_NAME = "LoginPrefs";

    public static final String USER_ID = "USER_ID";
    public static final String USER_PROFILE_NAME = "USER_PROFILE_NAME";
    public static final String X_USER_ID = "X-USER-ID";
    public static final String MSG_TYPE = "EMAIL";
    public static final String USER = "USER";


    public static final String TEMP_PASSWORD = "123456";
    public static final String ORDER_PLACED_MSG = "ORDER PLACED";
    public static final String SHOP = "SHOP";
    public static final String ORDER_ID = "ORDER_ID";

    public static final String TITLE = "title";
    public static final String MESSAGE = "message";
    public static final String AUTHORIZATION = "authorization";

    public static final int CALL_REQUEST_CODE = 1;

    public static final String BILL_IMAGE_TYPE = "bill";
    public static final String ORDER_IMAGE_TYPE = "order";
    public static final String INVENTORY_IMAGE_TYPE = "inventory";

    /**
     * Key of the stored token that ApiInterface adds as the Authorization header; it must be saved
     * before any HttpApi request is made.
     */
    public static final String AUTHORIZATION_TOKEN = "AUTHORIZATION_TOKEN";

    public static final String FCM_INTENT_TO_NEW_ORDER_LIST = "FCM_INTENT_TO_NEW_ORDER_LIST";
    public static final String NEW_ORDER_FOR_FOR = "New order for you";
    public static final String ORDER_HAS_BEEN_PLACED = "Your order has been placed";

    public static final String FIRE_BASE_UID_TOKEN = "UID_TOKEN";
    public static final String USER_NAME = "USER_NAME";

    public static final int FORGET_PASSWORD_INTENT = 1;

    /**
     * Status text values. Some contain spaces, so they must be matched exactly as written.
     */
    public static final String STATUS_NEW = "NEW";
    public static final String STATUS_CONFIRMED = "CONFIRMED";
    public static final String STATUS_READY_FOR_DELIVERY = "READY FOR DELIVERY";
    public static final String STATUS_DELIVERED = "DELIVERED";
    public static final String STATUS_CANCELED = "CANCELED";
    public static final String STATUS_DISPATCHED = "DISPATCHED";
    public static final String STATUS_OUT_FOR_DELIVERY = "OUT FOR DELIVERY";
    public static final String STATUS_PICK_UP = "PICKUP";

    public static final String DISPATCH_ORDER_LIST_INTENT = "DISPATCH_ORDER_LIST_INTENT";
    public static final String DELIVERED_ORDER_LIST_INTENT = "DELIVERED_ORDER_LIST_INTENT";
    public static final String CUSTOMER_ADDRESS_ID = "CUSTOMER_ADDRESS_ID";
    /**
     * Key holding the business id; CreateCategory sends it in the list request path and parses it
     * as a UUID when creating a category.
     */
    public static final String BUSINESS_ID = "BUSINESS_ID";

    public static final String INTENT_ACTIVITY_ID = "INTENT_ACTIVITY_ID";
    /**
     * CREATE_CATEGORY_ACTIVITY and ADD_TO_INVENTORY_ACTIVITY are distinct codes; CreateCategory
     * sends the second under INTENT_TYPE.
     */
    public static final int CREATE_CATEGORY_ACTIVITY = 1;
    public static final int ADD_TO_INVENTORY_ACTIVITY = 2;

    /**
     * Key under which CreateCategory saves the chosen or created category id as text.
     */
    public static final String CATEGORY_ID = "CATEGORY_ID";
    public static final String PRODUCT_ID = "PRODUCT_ID";
    public static final String BUSINESS_NAME = "BUSINESS_NAME";
    public static final String MOBILE_NO = "MOBILE_NO";
    public static final String INSTRUCTION = "INSTRUCTION";
    public static final String ADDRESS_ID = "ADDRESS_ID";
    public static final String CURRENT_ADDRESS = "CURRENT_ADDRESS";

    public static final String USER_PASS = "USER_PASS";
    public static final String MOBILE_NO_WITH_CODE = "MOBILE_NO_WITH_CODE";

    public static final String CUSTOMER_MOBILE_NUMBER = "CUSTOMER_MOBILE_NUMBER";

    public static final String ORDER_IMAGE_URI = "ORDER_IMAGE_URI";
    public static final String CUSTOMER_USER_ID = "CUSTOMER_USER_ID";
    public static final String CUSTOMER_USER_NAME = "CUSTOMER_USER_NAME";


    public static final String ORDER_TYPE = "ORDER_TYPE";
    public static final String ORDER_TYPE_PRESCRIPTION = "PRESCRIPTION";
    public static final String ORDER_TYPE_INVENTORY = "INVENTORY";
    /**
     * Equals the part name that addProductToInventoryWithImage in HttpApi uses for its InventoryVO
     * part.
     */
    public static final String INVENTORY_VO_STRING_DESCRIPTOIN = "inventoryVO";

    public static final String INTENT_CODE = "INTENT_CODE";
    /**
     * Extra key for a screen mode code such as ADD_TO_INVENTORY_ACTIVITY.
     */
    public static final String INTENT_TYPE = "INTENT_TYPE";
}
