/*
 * Static helpers used around the app. They read a file into memory, collect candidate storage
 * directories and parse X.500 distinguished-name strings into attribute maps. They also parse and
 * format dates, build a display CertificateItem from a KeyCertificateInfo, and resolve a colour
 * through App.context. Certificate conversion relies on the subject map for names and on the
 * shared display formatter for its validity text. The two DateFormat objects are static and shared
 * by every caller.
 */
package uz.yt.eimzo.utils;

import android.os.Environment;

import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uz.yt.eimzo.App;
import uz.yt.eimzo.adapter.CertificateItem;
import uz.yt.eimzo.plugin.dto.KeyCertificateInfo;
import uz.yt.eimzo.plugin.dto.KeyInfo;

public class CommonUtils {

    /**
     * Matches the comma that starts the next attribute: a comma, optional spaces, then a name of
     * letters or a dotted numeric OID, then '='. A comma inside a value that is not followed by
     * name= is not a split point. For example, "CN=Doe, John,O=X" splits only before O.
     */
    private static Pattern x500SplitPattern = Pattern.compile(",(\\s)*([A-Za-z]+|[0-9\\.]+)=");

    /**
     * Read by convert(String), e.g. 2020.01.31 23:59:59.
     */
    private static String dateFormatString = "yyyy.MM.dd HH:mm:ss";
    private static DateFormat dateFormat = new SimpleDateFormat(dateFormatString);

    /**
     * Used only for the validity text, e.g. 31.01.2020.
     */
    private static String displayDateFormatString = "dd.MM.yyyy";
    private static DateFormat displayDateFormat = new SimpleDateFormat(displayDateFormatString);

    /**
     * Reads the whole file into memory in 1024-byte chunks; an IOException from opening or reading
     * goes to the caller.
     */
    public static byte[] loadFromFile(String fileName) throws IOException {

        ByteArrayOutputStream bao = new ByteArrayOutputStream();

        FileInputStream fis = new FileInputStream(fileName);
        byte[] buf = new byte[1024];

        int n; // o'qilgan baytlar soni
        while ((n = fis.read(buf)) != -1) {
            bao.write(buf, 0, n);
        }

        fis.close();

        return bao.toByteArray();
    }

    /**
     * Gathers the direct subdirectories of /storage, the data directory and /sdcard as absolute
     * paths. A root that listFiles cannot read yields null and is skipped, and the set drops
     * duplicate paths.
     */
    public static Set<String> findStorages() {
        Set<String> storages = new HashSet<>();
        List<File> dirs = new LinkedList<>();

        File[] storageDirs;

        storageDirs = new File("/storage").listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }
        });

        File[] dataDirs = Environment.getDataDirectory().listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }
        });

        File[] sdcardDirs = new File("/sdcard").listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }
        });

        if (storageDirs != null) dirs.addAll(Arrays.asList(storageDirs));
        if (dataDirs != null) dirs.addAll(Arrays.asList(dataDirs));
        if (sdcardDirs != null) dirs.addAll(Arrays.asList(sdcardDirs));

        for (File f : dirs) {
            String p = f.getAbsolutePath();
            // Every path ends with the separator, e.g. /storage/emulated becomes
            // /storage/emulated/, so file names can be appended directly.
            if (!p.endsWith(File.separatorChar + "")) p += File.separatorChar;
            storages.add(p);
        }

        return storages;
    }

    /**
     * Splits at each match. The first token runs up to the first comma and each later token runs
     * between commas. For "CN=A, O=B,C=UZ" matches start at 4 and 9, which gives "CN=A", "O=B" and
     * "C=UZ". With no match the whole trimmed name is one token.
     */
    private static List<String> splitX500(String name) {
        List<String> tokens = new LinkedList<>();

        Matcher m = x500SplitPattern.matcher(name);

        if (m.find()) {
            tokens.add(name.substring(0, m.start()).trim());

            // off holds the comma position; off + 1 skips the comma and trim drops the spaces
            // after it.
            int off = m.start();

            while (m.find()) {
                tokens.add(name.substring(off + 1, m.start()).trim());

                off = m.start();
            }

            tokens.add(name.substring(off + 1).trim());
        } else {
            tokens.add(name.trim());
        }

        return tokens;
    }

    /**
     * Splits each token at its first '=', so a value may itself contain '='. Tokens with no '=' or
     * a leading '=' are dropped, and a repeated name keeps its last value.
     */
    public static Map<String, String> splitX500toMap(String name) {
        Map<String, String> map = new HashMap<>();

        for (String token : splitX500(name)) {
            int p = token.indexOf("=");

            if (p > 0) {
                map.put(token.substring(0, p), token.substring(p + 1));
            }
        }

        return map;
    }

    /**
     * Parses yyyy.MM.dd HH:mm:ss text; text that cannot be parsed raises ParseException.
     */
    public static Date convert(String date) throws ParseException {
        return dateFormat.parse(date);
    }

    public static String convertValidity(Date from, Date to) {
        return displayDateFormat.format(from) + " - " + displayDateFormat.format(to);
    }

    /**
     * The TIN comes from UID with entity type 0; an INN attribute, when present, overrides it and
     * sets entity type 1.
     */
    public static CertificateItem convert(KeyCertificateInfo keyCertificateInfo, Date now) {
        CertificateItem certificateItem = new CertificateItem();

        certificateItem.setSerialNumber(keyCertificateInfo.getSerialNumber());
        certificateItem.setCommonName(keyCertificateInfo.getSubjectInfo().get("CN"));
        certificateItem.setTin(keyCertificateInfo.getSubjectInfo().get("UID"));
        certificateItem.setEntityType(0);
        if (keyCertificateInfo.getSubjectInfo().containsKey("INN")) {
            certificateItem.setTin(keyCertificateInfo.getSubjectInfo().get("INN"));
            certificateItem.setEntityType(1);
        }
        if (keyCertificateInfo.getKeyInfo() instanceof KeyInfo) {
            certificateItem.setKeyType("pfx");
        }
        certificateItem.setOrganization(keyCertificateInfo.getSubjectInfo().get("O"));
        // Valid only strictly between validFrom and validTo: a now equal to either bound counts as
        // expired.
        certificateItem.setExpired(!now.after(keyCertificateInfo.getValidFrom()) || !now.before(keyCertificateInfo.getValidTo()));
        certificateItem.setValidity(convertValidity(keyCertificateInfo.getValidFrom(), keyCertificateInfo.getValidTo()));
        certificateItem.setPath(keyCertificateInfo.getKeyInfo().getPath());

        return certificateItem;
    }

    /**
     * Resolves a colour resource id through the application context held in App.context.
     */
    public static int getColors(int id) {
        return ContextCompat.getColor(App.context, id);
    }
}
