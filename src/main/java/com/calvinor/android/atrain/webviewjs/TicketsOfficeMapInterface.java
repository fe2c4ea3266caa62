/*
 * Exposes methods to JavaScript running in a WebView that shows ticket-office places on a map. The
 * page can ask for a short locating toast, ask for a redraw, or pass a JSON array of places. A
 * redraw is forced by dispatching a synthetic down, move and up touch sequence to the WebView on
 * the UI thread. Places are parsed with the shared Jackson mapper into Place objects and shown in
 * a dialog list through the inner adapter. Tapping an entry that has a phone number opens a second
 * dialog that can hand the number to the dialer. The constructor's context must be an Activity for
 * redraw and showList, since both cast it.
 */
package com.calvinor.android.atrain.webviewjs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvinor.android.atrain.R;
import com.calvinor.android.atrain.model.Place;
import com.calvinor.android.common.utils.StringUtils;

import java.util.List;

public class TicketsOfficeMapInterface extends JsInterface {

    /**
     * One mapper, set up in the constructor, is reused by every showList call.
     */
    ObjectMapper mapper = new ObjectMapper();

    public TicketsOfficeMapInterface(Context context, WebView webView) {
        super(context, webView);

        // Unknown JSON properties are skipped instead of making readValue throw, so the page may
        // send place objects with more fields than Place declares.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
                false);
    }

    /**
     * Called from page JavaScript when locating starts; its only effect is a short toast showing
     * the locating string.
     */
    @JavascriptInterface
    public void notifyLocate() {
        Toast.makeText(context, R.string.locating, Toast.LENGTH_SHORT).show();
    }

    @JavascriptInterface
    public void redraw() {

        // JavaScript bridge calls arrive off the UI thread, so the touch dispatch is posted
        // through the Activity; the cast fails with ClassCastException if the context is not an
        // Activity.
        final Activity activity = (Activity) context;

        activity.runOnUiThread(new Runnable() {
            public void run() {

                // webView is inherited from JsInterface; when it is null the redraw is simply
                // skipped.
                if (webView != null) {

                    // Both values are read from the uptime clock at nearly the same moment, and
                    // all three events share them, so the gesture appears to take no time.
                    long downTime = SystemClock.uptimeMillis();
                    long eventTime = SystemClock.uptimeMillis();

                    try {
                        // A press at (100,100), a move to (120,120) and a release there make the
                        // page react as if it received a short 20-pixel diagonal drag; the final 0
                        // is the meta state.
                        final MotionEvent paramDown = MotionEvent.obtain(downTime,
                                eventTime, MotionEvent.ACTION_DOWN, 100, 100, 0);

                        webView.dispatchTouchEvent(paramDown);

                        final MotionEvent paramUp = MotionEvent.obtain(downTime,
                                eventTime, MotionEvent.ACTION_MOVE, 120, 120, 0);

                        webView.dispatchTouchEvent(paramUp);

                        final MotionEvent paramUp1 = MotionEvent.obtain(downTime,
                                eventTime, MotionEvent.ACTION_UP, 120, 120, 0);

                        webView.dispatchTouchEvent(paramUp1);

                        // Events from MotionEvent.obtain are recycled after dispatch so they
                        // return to the shared pool.
                        paramDown.recycle();
                        paramUp.recycle();
                        paramUp1.recycle();

                    } catch (Exception ex) {
                    }
                }
            }
        });
    }

    /**
     * Parses placesJson and, when it holds at least one place, shows the places as a list dialog
     * on the UI thread; any parse or runtime error is caught by the Throwable handler, so no
     * dialog is shown.
     */
    @JavascriptInterface
    public void showList(String placesJson) {
        try {

            // The anonymous TypeReference subclass keeps List<Place> available at runtime, so
            // Jackson builds Place elements rather than generic maps.
            final List<Place> list = mapper.readValue(placesJson,
                    new TypeReference<List<Place>>() {
                        // nothing, used only for type reference
                    });

            // A JSON null or an empty array shows nothing.
            if (list != null && list.size() > 0) {

                final Activity activity = (Activity) context;

                activity.runOnUiThread(new Runnable() {
                    public void run() {

                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                context);
                        // The adapter is backed by the same list, so the position given to the
                        // click listener indexes the list directly.
                        AlertDialog alert = builder.setAdapter(
                                new PlaceAdatper(context, 0, list),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int position) {
                                        final Place clickPlace = list
                                                .get(position);

                                        final String phoneNumber = clickPlace
                                                .getPhoneNumber();

                                        final String address = clickPlace
                                                .getAddress();

                                        // Places without a phone number do nothing when tapped,
                                        // even if they have an address.
                                        if (StringUtils.isEmpty(phoneNumber))
                                            return;

                                        // Example: address "A" and number "010-1234" give "A", a
                                        // blank line, then the phone label followed by "010-1234";
                                        // with no address only the phone line remains.
                                        String message = "";

                                        if (!StringUtils.isEmpty(address)) {
                                            message += address + "\n\n";
                                        }

                                        message += "联系电话: " + phoneNumber;

                                        AlertDialog messageDlg = new AlertDialog.Builder(
                                                context).setMessage(message)
                                                .create();

                                        // The positive button removes hyphens before building the
                                        // URI, so "010-1234" becomes "tel:0101234"; ACTION_DIAL
                                        // only fills in the dialer and does not place the call,
                                        // and errors from starting the activity are ignored.
                                        messageDlg.setButton(
                                                DialogInterface.BUTTON_POSITIVE,
                                                "拨打电话",
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(
                                                            DialogInterface dialog,
                                                            int which) {
                                                        try {
                                                            Uri uri = Uri.parse("tel:"
                                                                    + phoneNumber
                                                                            .replaceAll(
                                                                                    "\\-",
                                                                                    ""));
                                                            Intent intent = new Intent(
                                                                    Intent.ACTION_DIAL,
                                                                    uri);
                                                            context.startActivity(intent);
                                                        } catch (Exception ex) {
                                                        }
                                                    }
                                                });

                                        // The negative button's handler is empty; pressing it only
                                        // dismisses the dialog.
                                        messageDlg
                                                .setButton(
                                                        DialogInterface.BUTTON_NEGATIVE,
                                                        "取消",
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(
                                                                    DialogInterface dialog,
                                                                    int which) {

                                                            }
                                                        });

                                        messageDlg.show();
                                    }
                                }).create();

                        alert.show();
                    }
                });

            }

        } catch (Throwable ex) {
        }
    }

    /**
     * Renders each Place into ticket_office_map_item_view. It keeps its own reference to the list
     * and fills the views itself, so the resource id of 0 passed by showList is never used for
     * display.
     */
    class PlaceAdatper extends ArrayAdapter<Place> {
        List<Place> items;

        public PlaceAdatper(Context context, int textViewResourceId,
                List<Place> objects) {
            super(context, textViewResourceId, objects);
            this.items = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = convertView;

            LayoutInflater vi;
            vi = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            Place itemPlace = items.get(position);

            // A recycled convertView is reused as is and only a missing one is inflated, so every
            // view below must be reset for each position.
            if (v == null) {
                v = vi.inflate(R.layout.ticket_office_map_item_view, null);
            }

            if (itemPlace != null) {
                final String title = itemPlace.getTitle();
                final String address = itemPlace.getAddress();
                final String phoneNumber = itemPlace.getPhoneNumber();
                TextView tv1 = (TextView) v.findViewById(R.id.officeTitle);
                TextView tv2 = (TextView) v.findViewById(R.id.officeAddress);
                TextView phoneLabel = (TextView) v.findViewById(R.id.officePhone);

                // The phone text and its visibility are set on every call because a recycled row
                // may still hold the previous place's number.
                phoneLabel.setText(phoneNumber);
                tv1.setText(title);
                tv2.setText(address);

                // GONE collapses the row when there is no number; the else branch restores the
                // label on reused rows that were hidden earlier.
                if (StringUtils.isEmpty(phoneNumber)) {
                    phoneLabel.setVisibility(View.GONE);
                } else {
                    phoneLabel.setVisibility(View.VISIBLE);
                }
            }
            return v;
        }
    }

}
