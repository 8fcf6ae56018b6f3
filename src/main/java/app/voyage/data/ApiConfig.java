package app.voyage.data;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.json.JSONObject;

/**
 * Shared static app settings; the URLs are null until an ApiConfig is constructed.
 */
public final class ApiConfig {

    public static UsbManager usbManager;
    public static UsbDevice usbDevice;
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
    /**
     * Defaults to one printed copy.
     */
    public static int copies = 1;

    public static JSONObject loginResponse;

    /**
     * Starts as logged out until code elsewhere sets it.
     */
    public static Boolean loggedIn = Boolean.FALSE;

    /**
     * Each construction writes the same URL strings again, so repeated calls do no harm.
     */
    public ApiConfig(){
        ApiConfig.urlLogin = "https://app.busline.example/online/api/Connexion";
        ApiConfig.urlVoyages = "https://app.busline.example/online/api/Voyages";
        ApiConfig.urlVoyageInfo = "https://app.busline.example/online/api/VoyageInfo";

        ApiConfig.urlTickets = "https://app.busline.example/online/api/Tickets";
        ApiConfig.urlSearchTicket = "https://app.busline.example/online/api/RechercherTicket";
        ApiConfig.urlSellTicket = "https://app.busline.example/online/api/VendreTicket";

        ApiConfig.urlCreateBaggage = "https://app.busline.example/online/api/CreerBagage";
        ApiConfig.urlBaggages = "https://app.busline.example/online/api/Bagages";

        ApiConfig.urlCouriers = "https://app.busline.example/online/api/Courriers";

        ApiConfig.urlCities = "https://app.busline.example/online/api/ListeVilles";
        ApiConfig.urlAgencies = "https://app.busline.example/online/api/ListeAgences";
    }

}
