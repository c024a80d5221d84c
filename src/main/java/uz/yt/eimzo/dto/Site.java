/*
 * A bean for one registered site: the stored id, its signature, the domain and the post URL, plus
 * three flags. The accessors are plain, so all checks on the signature and all handling of the
 * flags happen in the code that uses this class.
 */
package uz.yt.eimzo.dto;

/**
 * A registered site as stored in sites.json. The live and upgrade flags only matter during an
 * update; saveSites clears them before writing.
 */
public class Site {
    private String id;
    /**
     * The signature is kept as text. Whether it checks out is recorded only in badSignature, which
     * the caller sets.
     */
    private String signature;
    private String domainName;
    private String postUrl;
    private boolean badSignature;
    /**
     * Because live and upgrade are cleared before writing, a site read back from the file starts
     * with both set to false. Each update has to set them again.
     */
    private boolean live;
    private boolean upgrade;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public String getPostUrl() {
        return postUrl;
    }

    public void setPostUrl(String postUrl) {
        this.postUrl = postUrl;
    }

    public boolean isBadSignature() {
        return badSignature;
    }

    public void setBadSignature(boolean badSignature) {
        this.badSignature = badSignature;
    }

    public boolean isLive() {
        return live;
    }

    public void setLive(boolean live) {
        this.live = live;
    }

    public boolean isUpgrade() {
        return upgrade;
    }

    public void setUpgrade(boolean upgrade) {
        this.upgrade = upgrade;
    }
}
