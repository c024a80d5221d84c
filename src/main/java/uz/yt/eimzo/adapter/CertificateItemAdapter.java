/*
 * Feeds CertificateItem rows to a list or spinner, inflating a fresh row layout on every call
 * instead of reusing convertView. Both inflate methods first look up the row's TextViews into
 * shared fields. They then either style the row as an empty choice, when the item has no serial
 * number, or hand off to init, which reads those same fields. So init must run right after the
 * lookup for the same view. The loading flag swaps only the closed view, never the drop-down rows.
 */
package uz.yt.eimzo.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.math.BigInteger;
import java.util.List;

import uz.yt.eimzo.R;
import uz.yt.eimzo.utils.CommonUtils;

public class CertificateItemAdapter extends BaseAdapter implements SpinnerAdapter {
    /**
     * Backing list, held by reference; getCount treats null as empty.
     */
    private List<CertificateItem> list;
    private boolean loading;

    /**
     * Overwritten by every inflate call and read by init, so they only ever point into the most
     * recently built row.
     */
    TextView tv_label_FIO ;
    TextView tv_label_ORG ;
    TextView tv_label_SN ;
    TextView tv_label_SROK ;
    TextView tv_label_expired ;
    TextView tv_FIO ;
    TextView tv_ORG ;
    TextView tv_SN ;
    TextView tv_SROK ;
    TextView tv_label_TIN ;
    TextView tv_TIN ;
    TextView tv_label_entity ;

    /**
     * Text views recoloured together for empty and expired rows: each is set light grey, then the
     * validity value and its label are set red.
     */
    private final int[] IDS = new int[]{
            R.id.tv_SN, R.id.tv_label_SN,
            R.id.tv_FIO, R.id.tv_label_FIO,
            R.id.tv_ORG, R.id.tv_label_ORG,
            R.id.tv_TIN, R.id.tv_label_TIN,
            R.id.tv_SROK, R.id.tv_label_SROK, R.id.tv_label_entity
    };

    private Activity activity;

    public CertificateItemAdapter(Activity activity, List<CertificateItem> list) {
        this.activity = activity;
        this.list = list;
    }

    @Override
    public int getCount() {
        if (list == null) {
            return 0;
        }
        return list.size();
    }

    @Override
    public CertificateItem getItem(int position) {
        return list == null ? null : list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Reads the serial number as hexadecimal, so "1A" gives 26. longValue keeps only the low
        // 64 bits, so longer serials wrap. A null list or a null serial gives -1.
        return list == null ? -1 : list.get(position).getSerialNumber() == null ? -1 :
                new BigInteger(list.get(position).getSerialNumber(), 16).longValue();
    }

    /**
     * Read only when a closed view is built, so rows already on screen keep their old form until
     * rebuilt.
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public List<CertificateItem> getList() {
        return list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return inflateView(position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return inflateDropDownView(position);
    }

    private View inflateView(int position) {
        // While loading, a separate loading layout is returned before any item is read.
        if (loading) {
            return activity.getLayoutInflater().inflate(R.layout.certificate_info_loading_item, null);
        }
        View v = activity.getLayoutInflater().inflate(R.layout.certificate_view_item, null);
         tv_label_TIN = v.findViewById(R.id.tv_label_TIN);
         tv_TIN = v.findViewById(R.id.tv_TIN);
         tv_label_entity = v.findViewById(R.id.tv_label_entity);
         tv_label_FIO = v.findViewById(R.id.tv_label_FIO);
         tv_FIO = v.findViewById(R.id.tv_FIO);
         tv_label_ORG = v.findViewById(R.id.tv_label_ORG);
         tv_ORG = v.findViewById(R.id.tv_ORG);
         tv_label_SN = v.findViewById(R.id.tv_label_SN);
         tv_SN = v.findViewById(R.id.tv_SN);
         tv_label_SROK = v.findViewById(R.id.tv_label_SROK);
         tv_SROK = v.findViewById(R.id.tv_SROK);
         tv_label_expired = v.findViewById(R.id.tv_label_expired);
        CertificateItem ci = this.getItem(position);
        // An item without a serial number is shown as an empty choice: fields grey, validity red,
        // and the TIN label text replaced by the choose-key prompt; init is skipped.
        if (ci.getSerialNumber() == null) {
            for (int i : IDS) {
                ((TextView) v.findViewById(i)).setTextColor(Color.LTGRAY);
                if (i == R.id.tv_SROK || i == R.id.tv_label_SROK || i == R.id.tv_label_expired) {
                    ((TextView) v.findViewById(i)).setTextColor(Color.RED);
                }
            }
            tv_label_TIN.setText(R.string.label_choose_key);
            return v;
        }
        init(v, ci);
        return v;
    }

    private View inflateDropDownView(int position) {
        // Drop-down rows use their own layout and ignore the loading flag; otherwise this mirrors
        // inflateView.
        View v = activity.getLayoutInflater().inflate(R.layout.certificate_dropdown_item, null);
        tv_label_TIN = v.findViewById(R.id.tv_label_TIN);
        tv_TIN = v.findViewById(R.id.tv_TIN);
        tv_label_entity = v.findViewById(R.id.tv_label_entity);
        tv_label_FIO = v.findViewById(R.id.tv_label_FIO);
        tv_FIO = v.findViewById(R.id.tv_FIO);
        tv_label_ORG = v.findViewById(R.id.tv_label_ORG);
        tv_ORG = v.findViewById(R.id.tv_ORG);
        tv_label_SN = v.findViewById(R.id.tv_label_SN);
        tv_SN = v.findViewById(R.id.tv_SN);
        tv_label_SROK = v.findViewById(R.id.tv_label_SROK);
        tv_SROK = v.findViewById(R.id.tv_SROK);
        tv_label_expired = v.findViewById(R.id.tv_label_expired);
        CertificateItem ci = this.getItem(position);
        if (ci.getSerialNumber() == null) {
            for (int i : IDS) {
                ((TextView) v.findViewById(i)).setTextColor(Color.LTGRAY);
                if (i == R.id.tv_SROK || i == R.id.tv_label_SROK || i == R.id.tv_label_expired) {
                    ((TextView) v.findViewById(i)).setTextColor(Color.RED);
                }
            }
            tv_label_TIN.setText(R.string.label_choose_key);
            return v;
        }

        init(v, ci);
        return v;
    }


    /**
     * Fills the fields found by the last lookup; v is used only for recolouring by id.
     */
    private void init(View v, CertificateItem ci) {
        tv_label_FIO.setVisibility(View.VISIBLE);
        tv_label_ORG.setVisibility(View.VISIBLE);
        tv_label_SN.setVisibility(View.VISIBLE);
        tv_label_SROK.setVisibility(View.VISIBLE);

        tv_SN.setText(ci.getSerialNumber());
        tv_SN.setVisibility(View.VISIBLE);

        tv_FIO.setText(ci.getCommonName());
        tv_FIO.setVisibility(View.VISIBLE);

        tv_ORG.setText(ci.getOrganization());
        tv_ORG.setVisibility(View.VISIBLE);

        tv_TIN.setText(ci.getTin());
        tv_TIN.setVisibility(View.VISIBLE);

        // Entity type 0 gets the physical-entity label in green; any other value gets the
        // legal-entity label in the primary colour.
        if (ci.getEntityType() == 0) {
            tv_label_entity.setText(R.string.label_phis_entity);
            tv_label_entity.setTextColor(CommonUtils.getColors(R.color.colorGreen));
        } else {
            tv_label_entity.setText(R.string.label_legal_entity);
            tv_label_entity.setTextColor(CommonUtils.getColors(R.color.colorPrimary));
        }
        tv_label_entity.setVisibility(View.VISIBLE);

        tv_SROK.setText(ci.getValidity());
        tv_SROK.setVisibility(View.VISIBLE);

        // INVISIBLE rather than GONE keeps the label's space, so expired and valid rows are laid
        // out alike.
        tv_label_expired.setVisibility(View.INVISIBLE);
        // Expired rows get the same grey-and-red colouring as empty rows, which overrides the
        // entity label colour set above, and they show the expired label.
        if (ci.isExpired()) {
            for (int i : IDS) {
                ((TextView) v.findViewById(i)).setTextColor(Color.LTGRAY);
                if (i == R.id.tv_SROK || i == R.id.tv_label_SROK || i == R.id.tv_label_expired) {
                    ((TextView) v.findViewById(i)).setTextColor(Color.RED);
                }
            }
            tv_label_expired.setVisibility(View.VISIBLE);
        }
    }
}
