/*
 * Shows place search results as rows of name, address and optional phone, and builds a details
 * dialog for one result on request. getView and showItemDialog both read the same results list by
 * position. The dialog adds a dial button only when a phone number is present, and a map button
 * only when both coordinates are nonzero.
 */
package com.calvinor.android.atrain.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.calvinor.android.atrain.R;
import com.calvinor.android.atrain.model.BaiduPlaceResultItem;
import com.calvinor.android.common.utils.IntentCallUtils;

import java.util.List;

public class LocalSearchResultAdaptor extends ArrayAdapter<BaiduPlaceResultItem> {

    /**
     * Same list handed to the superclass, kept for direct lookups by position.
     */
    private List<BaiduPlaceResultItem> results;
    private Context context;

    public LocalSearchResultAdaptor(Context context, List<BaiduPlaceResultItem> results) {
        super(context, R.layout.ticket_office_plain_item_view, results);
        this.results = results;
        this.context = context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View view = convertView;
        LayoutInflater vi = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final String name;
        final String address;
        final String telephone;

        BaiduPlaceResultItem item = results.get(position);
        // A null item leaves all three strings null, so the row shows empty fields and the phone
        // view is hidden.
        if (item != null) {
            name = item.name;
            address = item.address;
            telephone = item.telephone;
        } else {
            name = null;
            address = null;
            telephone = null;
        }

        if (view == null) {
            view = vi.inflate(R.layout.ticket_office_plain_item_view, null);
        }

        TextView title = (TextView) view.findViewById(R.id.officeTitle);
        TextView addressView = (TextView) view.findViewById(R.id.officeAddress);
        TextView phoneView = (TextView) view.findViewById(R.id.officePhone);

        phoneView.setText(telephone);
        title.setText(name);
        addressView.setText(address);

        // Visibility is set in both branches because a recycled row may have been hidden or shown
        // for another item.
        if (TextUtils.isEmpty(telephone)) {
            phoneView.setVisibility(View.GONE);
        } else {
            phoneView.setVisibility(View.VISIBLE);
        }

        return view;
    }

    /**
     * Reads the item's fields directly, so the position must hold a non-null item.
     */
    public final void showItemDialog(int position) {

        BaiduPlaceResultItem item = results.get(position);
        final String name = item.name;
        final String address = item.address;
        final String telephone = item.telephone;

        String content = name + "," + address;

        if (!TextUtils.isEmpty(telephone)) {
            content += "\n\n联系电话: " + telephone;
        }

        // Buttons are added after create() and before show().
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setMessage(content).create();

        if (!TextUtils.isEmpty(telephone)) {
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, "拨打电话", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Dashes are removed before the tel: URI is built, so 12-34 becomes tel:1234;
                    // ACTION_DIAL opens the dialer without placing the call.
                    Uri telUri = Uri.parse("tel:"
                            + telephone.replaceAll("\\-", ""));
                    Intent intent = new Intent(Intent.ACTION_DIAL, telUri);
                    context.startActivity(intent);
                }
            });
        }

        final double lat = item.lat;
        final double lng = item.lng;

        // A zero in either coordinate counts as no location, so a point with latitude 0 gets no
        // map button.
        boolean hasLatLng = lat != 0. && lng != 0.;

        if (hasLatLng) {
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "查看地图", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // A fixed title is used when the name is null, and a toast appears if openMap
                    // returns false.
                    String title = name != null ? name : "火车票代售点";
                    boolean ok = IntentCallUtils.openMap(context,
                            String.valueOf(lat), String.valueOf(lng), title);
                    if (!ok) {
                        Toast.makeText(context, "您的手机不支持查看地图", Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            });
        }

        dialog.show();

    }
}
