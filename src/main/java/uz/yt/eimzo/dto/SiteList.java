/*
 * Maps keys to Site entries; getSiteSignature throws NullPointerException for an absent key.
 */
package uz.yt.eimzo.dto;

import java.util.HashMap;

public class SiteList extends HashMap<String, Site> {


    public String getSiteSignature(String key) {
        return this.get(key).getSignature();
    }

}
