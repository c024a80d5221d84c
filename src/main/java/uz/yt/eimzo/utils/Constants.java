package uz.yt.eimzo.utils;

/**
 * Server base and path strings shared across the app.
 */
public class Constants {
    /**
     * The one server setting: the system property eimzo.server (e.g. http://127.0.0.1:8090, no
     * trailing slash) points the web service and the site list at that server; unset, the
     * addresses below stay.
     */
    private static final String SERVER = System.getProperty("eimzo.server");
    public static final String MY_SOLIQ_UZ = SERVER != null ? SERVER : "https://my.soliq.uz";
    public static final String MY_SOLIQ_UZ_DEBUG = SERVER != null ? SERVER + "/" : "http://10.18.62.125:8082/";
    public static final String SITES_URL = (SERVER != null ? SERVER : "https://sites.example") + "/mobile/account/";
    public static final String AUTH_URL = "/dl/authorize";
}
