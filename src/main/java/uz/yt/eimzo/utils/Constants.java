package uz.yt.eimzo.utils;

/**
 * Server base and path strings shared across the app.
 */
public class Constants {
    public static final String MY_SOLIQ_UZ = "https://my.soliq.uz";
    public static final String MY_SOLIQ_UZ_DEBUG = "http://10.18.62.125:8082/";
    public static final String AUTH_URL = "/dl/authorize";
}
