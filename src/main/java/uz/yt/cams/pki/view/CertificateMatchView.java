package uz.yt.cams.pki.view;

/**
 * View of {@link uz.yt.cams.pki.dto.CertificateMatch}, the date already formatted.
 */
public class CertificateMatchView {

    private final String x500Name;
    private final String validAt;

    public CertificateMatchView(String x500Name, String validAt) {
        this.x500Name = x500Name;
        this.validAt = validAt;
    }
}
