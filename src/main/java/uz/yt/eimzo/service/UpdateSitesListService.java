/*
 * Synchronises the locally stored list of sites with a remote catalogue and reports counts to a
 * ResultReceiver. handleActionUpdate downloads a properties list mapping site id to signature,
 * merges it into the SiteList loaded from App, and drops sites that the marking pass left not
 * live. It then downloads the JSON info of each site flagged for upgrade and checks it against the
 * site's signature through App.validSignature. The list is saved before the total, bad-signature,
 * new and removed counts are sent; a download or parse failure returns RESULT_ERROR without
 * calling saveSites.
 */
package uz.yt.eimzo.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import uz.yt.eimzo.App;
import uz.yt.eimzo.dto.ErrorMessage;
import uz.yt.eimzo.dto.Site;
import uz.yt.eimzo.dto.SiteInfo;
import uz.yt.eimzo.dto.SiteList;
import uz.yt.eimzo.utils.Constants;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class UpdateSitesListService extends IntentService {
    private static final String ACTION_UPDATE = "uz.yt.eimzo.service.action.UPDATE";

    private static final String EXTRA_RESULT_RECEIVER = "uz.yt.eimzo.service.extra.RESULT_RECEIVER";


    public static final int RESULT_OK = 1;
    public static final int RESULT_ERROR = -1;

    public static final String EXTRA_RESULT_ERROR = "uz.yt.eimzo.service.extra.RESULT_ERROR";
    public static final String EXTRA_RESULT_REPORT_NEW_SITES = "uz.yt.eimzo.service.extra.RESULT_REPORT_NEW_SITES";
    public static final String EXTRA_RESULT_REPORT_BAD_SIG = "uz.yt.eimzo.service.extra.RESULT_REPORT_BAD_SIG";
    public static final String EXTRA_RESULT_REPORT_REMOVED_SITES = "uz.yt.eimzo.service.extra.RESULT_REMOVED_SITES";
    public static final String EXTRA_RESULT_REPORT_TOTAL_SITES = "uz.yt.eimzo.service.extra.RESULT_TOTAL_SITES";

    private final String baseUrl = Constants.SITES_URL;
    /**
     * Both URLs hang off Constants.SITES_URL. siteInfoUrl is a format pattern whose %s is replaced
     * by a site id, so site "abc" maps to baseUrl + "abc.json".
     */
    private final String sitesListUrl = baseUrl + "sites.list";
    private final String siteInfoUrl = baseUrl + "%s.json";

    public UpdateSitesListService() {
        super("UpdateSitesListService");
    }

    /**
     * Starts this service to update the list of sites. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionUpdate(Context context, ResultReceiver resultReceiver) {
        Intent intent = new Intent(context, UpdateSitesListService.class);
        intent.setAction(ACTION_UPDATE);
        intent.putExtra(EXTRA_RESULT_RECEIVER, resultReceiver);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_UPDATE.equals(action)) {
                handleActionUpdate(intent.getParcelableExtra(EXTRA_RESULT_RECEIVER));
            }
        }
    }

    private void handleActionUpdate(ResultReceiver resultReceiver) {
        Bundle bundle = new Bundle();
        App app = (App) getApplication();

        URL url;
        try {
            // Appending the current time in milliseconds as _uc makes every request URL distinct,
            // so a response cached for an earlier request is not reused.
            url = new URL(sitesListUrl + "?_uc=" + new Date().getTime());
        } catch (MalformedURLException e) {
            bundle.putSerializable(EXTRA_RESULT_ERROR, new ErrorMessage(e.getClass().getSimpleName(), e.getMessage()));
            resultReceiver.send(RESULT_ERROR, bundle);
            return;
        }
        byte[] buffer;
        Properties sites = new Properties();

        try {
            buffer = downloadFile(url);
            Reader reader = new InputStreamReader(new ByteArrayInputStream(buffer));
            // The list is read as Java properties, one siteId=signature entry per line, with the
            // bytes decoded in the platform default charset.
            sites.load(reader);
            reader.close();
        } catch (IOException e) {
            bundle.putSerializable(EXTRA_RESULT_ERROR, new ErrorMessage(e.getClass().getSimpleName(), e.getMessage()));
            resultReceiver.send(RESULT_ERROR, bundle);
            return;
        }
        int newSites = 0;
        SiteList siteList = app.loadSites();
        // In the marking pass, each id in the remote list ends up live. An existing site gets
        // upgrade set when its stored signature differs from the listed one, or when its last
        // download failed the signature check. An unknown id is added as new, live and due for
        // upgrade.
        for (String siteId : sites.stringPropertyNames()) {
            String sig = sites.getProperty(siteId);
            Site site = new Site();
            if (siteList.containsKey(siteId)) {
                Site exSite = siteList.get(siteId);
                exSite.setLive(true);
                if (!siteList.getSiteSignature(siteId).equals(sig)) {
                    exSite.setUpgrade(true);
                    exSite.setSignature(sig);
                }
                // retry download site info
                if (exSite.isBadSignature()) {
                    exSite.setUpgrade(true);
                }
            } else {
                site.setId(siteId);
                site.setSignature(sig);
                site.setUpgrade(true);
                site.setLive(true);
                siteList.put(siteId, site);
                newSites++;
            }
        }
        // Sites still not live after the marking pass are removed through the iterator, which
        // allows deleting from the map while walking it.
        Iterator<Map.Entry<String, Site>> it = siteList.entrySet().iterator();
        int removedSites = 0;
        while (it.hasNext()) {
            Site site = it.next().getValue();
            if (!site.isLive()) {
                it.remove();
                removedSites++;
            }
        }
        int invalidSignature = 0;
        Gson gson = app.createGson();
        // Only sites flagged for upgrade are fetched. For example, a site whose listed signature
        // changed is downloaded and checked; if valid, its domain name and post URL are refreshed
        // and both flags are cleared.
        for (String siteId : siteList.keySet()) {
            Site site = siteList.get(siteId);
            if (site.isUpgrade()) {
                URL siteUrl;
                try {
                    siteUrl = new URL(String.format(siteInfoUrl, site.getId()) + "?_uc=" + new Date().getTime());
                    byte[] siteBuffer = downloadFile(siteUrl);
                    // A file that fails the check marks the site as bad, counts it and skips
                    // parsing. Its upgrade flag stays set, so the next run fetches it again.
                    if (!app.validSignature(siteBuffer, site.getSignature())) {
                        site.setBadSignature(true);
                        invalidSignature++;
                        continue;
                    }
                    site.setBadSignature(false);
                    Reader reader = new InputStreamReader(new ByteArrayInputStream(siteBuffer));
                    SiteInfo info = gson.fromJson(reader, SiteInfo.class);
                    reader.close();
                    site.setDomainName(info.getDomainName());
                    site.setPostUrl(info.getPostUrl());
                    // Clearing live resets the site for the next run, where the marking pass must
                    // set it again for the site to survive.
                    site.setLive(false);
                    site.setUpgrade(false);
                } catch (Throwable e) {
                    bundle.putSerializable(EXTRA_RESULT_ERROR, new ErrorMessage(e.getClass().getSimpleName(), e.getMessage()));
                    resultReceiver.send(RESULT_ERROR, bundle);
                    return;
                }
            }
        }
        app.saveSites(siteList);
        // The total leaves out bad-signature sites even though they stay in the saved list: 10
        // sites with 2 failing checks report 8.
        bundle.putInt(EXTRA_RESULT_REPORT_TOTAL_SITES, siteList.size() - invalidSignature);
        bundle.putInt(EXTRA_RESULT_REPORT_BAD_SIG, invalidSignature);
        bundle.putInt(EXTRA_RESULT_REPORT_NEW_SITES, newSites);
        bundle.putInt(EXTRA_RESULT_REPORT_REMOVED_SITES, removedSites);
        resultReceiver.send(RESULT_OK, bundle);
    }

    /**
     * Reads the whole response into memory in 1024-byte chunks and returns it as one array, so a
     * download's size is bounded only by available memory.
     */
    private byte[] downloadFile(URL url) throws IOException {
        URLConnection connection = url.openConnection();
        connection.connect();
        // download the file
        InputStream input = new BufferedInputStream(url.openStream());
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        byte data[] = new byte[1024];
        int count;

        try {
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }
        } finally {
            // closing the input also when a read fails
            input.close();
        }
        output.flush();
        // closing streams
        output.close();

        return output.toByteArray();
    }

    /**
     * Retries downloadFile up to tryCount times, sleeping tryInterval seconds after each
     * IOException, including the last one, and then rethrows the last exception. Both arguments
     * are raised to at least 1, so tryCount 0 gives one attempt and tryInterval 0 gives a
     * one-second pause.
     */
    private byte[] tryDownload(URL url, int tryCount, int tryInterval) throws IOException {
        tryCount = tryCount > 1? tryCount: 1;
        tryInterval = tryInterval > 1? tryInterval: 1;
        IOException ioException = null;
        for (int i = 0; i < tryCount; i++) {
            try {
                return downloadFile(url);
            } catch (IOException e) {
                ioException = e;
                Log.e("download", url.toString(), ioException);
                try {
                    // An interrupt during the pause is swallowed, and the next attempt starts at
                    // once.
                    Thread.sleep(tryInterval * 1000);
                } catch (InterruptedException e1) {
                }
            }
        }
        if (ioException != null) {
            throw ioException;
        }
        return null;
    }
}
