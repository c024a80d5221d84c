package uz.yt.eimzo.dto;

/**
 * The body of a site's &lt;id&gt;.json, e.g. {"domainName": "example.org", "postUrl": "https://example.org/sign"}.
 */
public class SiteInfo {
    private String domainName;
    private String postUrl;

    public String getDomainName() {
        return domainName;
    }

    public String getPostUrl() {
        return postUrl;
    }
}
