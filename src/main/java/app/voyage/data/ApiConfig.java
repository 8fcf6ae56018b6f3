/*
 * Holds process-wide static settings: the API root and endpoint URLs, printed header and footer
 * texts, USB handles, login state and the last parsed login response. The endpoint URLs are set
 * only by the constructor. It falls back to a default root when baseUrl is null or empty, then
 * appends each endpoint name to baseUrl. Because SessionStore's constructor creates an ApiConfig,
 * every new SessionStore rebuilds these URLs from the current baseUrl.
 */
package app.voyage.data;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.json.JSONObject;

public final class ApiConfig {

    /**
     * The API root that every URL is built on; the "serveur" setting feeds it.
     */
    public static String baseUrl = "";
    public static String debugTag = "WICTRANSAPP";
    public static String logTag = "WICTRANSAPP";

    public static UsbManager usbManager;
    public static UsbDevice usbDevice;
    /**
     * Every url field stays null until some ApiConfig has been constructed.
     */
    public static String urlLogin;
    public static String urlVoyages;
    public static String urlVoyageInfo;
    public static String urlTickets;
    public static String urlSearchTicket;
    public static String urlSellTicket;

    public static String urlBaggages;
    public static String urlCreateBaggage;

    public static String urlCouriers;

    public static String urlCities;
    public static String urlAgencies;

    public static String headerText = "";
    public static String footerText = "";
    public static String subHeader = "";
    public static String agencyAddress = "";
    public static String footerNote = "";

    public static String login;
    public static Context appContext;
    public static String session;
    public static int copies = 1;

    /**
     * JsonResponseListener replaces this on every response it parses, including the cities list,
     * not only login answers.
     */
    public static JSONObject loginResponse;

    public static Boolean loggedIn = Boolean.FALSE;

    public ApiConfig(){
        if (ApiConfig.baseUrl == null || ApiConfig.baseUrl.isEmpty()) {
            // Used only when baseUrl is null or empty; any value set earlier is kept, and the URLs
            // below are built on it.
            ApiConfig.baseUrl = "https://app.busline.example/online/api/";
        }
        ApiConfig.urlLogin = ApiConfig.baseUrl + "Connexion";
        ApiConfig.urlVoyages = ApiConfig.baseUrl + "Voyages";
        ApiConfig.urlVoyageInfo = ApiConfig.baseUrl + "VoyageInfo";

        ApiConfig.urlTickets = ApiConfig.baseUrl + "Tickets";
        ApiConfig.urlSearchTicket = ApiConfig.baseUrl + "RechercherTicket";
        ApiConfig.urlSellTicket = ApiConfig.baseUrl + "VendreTicket";

        ApiConfig.urlCreateBaggage = ApiConfig.baseUrl + "CreerBagage";
        ApiConfig.urlBaggages = ApiConfig.baseUrl + "Bagages";

        ApiConfig.urlCouriers = ApiConfig.baseUrl + "Courriers";

        ApiConfig.urlCities = ApiConfig.baseUrl + "ListeVilles";
        ApiConfig.urlAgencies = ApiConfig.baseUrl + "ListeAgences";
    }

}
