/*
 * Shows a menu of ways to find ticket offices and opens the matching screen when a row is tapped.
 * hasBaiduMap decides whether a map row comes first; both getView and the click listener read it,
 * so row positions map to the same actions in each. The choices are the map screen, a dialog
 * asking for a city that opens TicketsOfficePlainView, and the nearby search in
 * TicketsOfficeLocationPlainView.
 */
package com.calvinor.android.atrain;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TicketsOfficeNavView extends BaseView {
	
    /**
     * Set once in onCreate. When true the menu has three rows (map, city search, nearby); when
     * false it has two (nearby, city search).
     */
    boolean hasBaiduMap;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.list);

        final ListView listView = (ListView)findViewById(R.id.listView);

        List<String> __items = new ArrayList<String>();
        __items.add(getString(R.string.office_search_button));
        __items.add(getString(R.string.office_search_button2));
        // Versions below SDK 5 never show the map row. On newer versions the
        // "useBaiduMapOfficeView" config value decides, and it counts as enabled unless it is
        // present with a value other than "true".
        if (Build.VERSION.SDK_INT < 5) {
        	hasBaiduMap = false;
        } else {
            String __has = config.get("useBaiduMapOfficeView", "true");
            hasBaiduMap = (__has != null && __has.equals("true"));
        }
        if (hasBaiduMap) {
        	// The map row is inserted at index 0, so both other rows move down one place. That
        	// shift is why getView and the click handler have separate branches.
        	__items.add(0, getString(R.string.office_search_button3));
        }
        
        @SuppressWarnings("unused")
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
        		this,
        		android.R.layout.simple_list_item_1,
        		__items);
        
        listView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
        // The adapter's list only fixes the number of rows. getView sets each label itself by
        // position, so the list's order does not control what is shown.
        listView.setAdapter(new ArrayAdapter<String>(
        		this,
        		R.layout.tickets_office_nav_item,
        		__items) {
        	@Override
        	public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are recycled when convertView is given; otherwise the row layout is
                // inflated here without a parent.
                View view = convertView;
                if (view == null) {
                	LayoutInflater inflater = (LayoutInflater)TicketsOfficeNavView.this.getSystemService(
                			Context.LAYOUT_INFLATER_SERVICE);
                	view = inflater.inflate(R.layout.tickets_office_nav_item, null);
                }
                
                ImageView iv = (ImageView)view.findViewById(R.id.image);
                TextView label = (TextView)view.findViewById(R.id.text);
                
                // The icon view is set GONE for every row, so the images assigned below only
                // appear if that visibility is changed.
                iv.setVisibility(View.GONE);
                // With the map row, positions 0, 1 and 2 are map, city search and nearby. Without
                // it, 0 is nearby and 1 is city search. The click listener uses the same order.
                if (hasBaiduMap) {
                    if (position == 0) {
                        iv.setImageResource(R.drawable.ic_action_map);
                        label.setText(R.string.office_search_button3);
                    } else if (position == 1) {
                        iv.setImageResource(R.drawable.ic_action_edit);
                        label.setText(R.string.office_search_button);
                    } else if (position == 2) {
                        iv.setImageResource(R.drawable.ic_action_locate);
                        label.setText(R.string.office_search_button2);
                    }
                } else {
                    if (position == 0) {
                    	iv.setImageResource(R.drawable.ic_action_locate);
                    	label.setText(R.string.office_search_button2);
                    } else if (position == 1) {
                    	iv.setImageResource(R.drawable.ic_action_edit);
                        label.setText(R.string.office_search_button);
                    }
                }
                
                return view;
        	}
        });
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Clears any selection highlight, since the list is used as a menu and not to
				// choose an item.
				listView.clearChoices();
				if (hasBaiduMap) {
				    switch (position) {
				    case 0: {
                        Intent intent = new Intent(TicketsOfficeNavView.this, TicketsOfficeMapWebView.class);
                        startActivity(intent);
				        break;
				    }
                    // Position 1 with the map row is the city search. It opens a one-line text
                    // dialog and starts TicketsOfficePlainView with a "city" extra.
                    case 1: {
                        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View searchDialog = inflater.inflate(R.layout.edittext_margin, null);
                        final AlertDialog.Builder builder = new AlertDialog.Builder(TicketsOfficeNavView.this);

                        builder.setTitle(R.string.office_search_button);
                        builder.setView(searchDialog);
                        final EditText text = (EditText)searchDialog.findViewById(R.id.editText1);
                        text.setSingleLine();
                        text.setHint(R.string.office_search_hint);

                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String cityString = text.getText().toString();
                                // Empty input starts nothing, and the dialog simply closes.
                                if (!TextUtils.isEmpty(cityString)) {
                                    Intent intent = new Intent(TicketsOfficeNavView.this, TicketsOfficePlainView.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("city", cityString);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                }
                            }
                        });
                        // The cancel button only closes the dialog, the same as backing out of it,
                        // since the dialog is cancelable.
                        builder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {}
                        });
                        builder.setCancelable(true);
                        AlertDialog dialog = builder.create();
                        dialog.show();
                        // Focus is requested after show() so the text field is ready for typing as
                        // soon as the dialog appears.
                        text.requestFocus();
                        break;
                    }
                    case 2: {
                        Intent intent = new Intent(TicketsOfficeNavView.this, TicketsOfficeLocationPlainView.class);
                        startActivity(intent);
                        break;
                    }
                    default:
                        break;
				    }
				} else {
				    switch (position) {
				    // Without the map row, position 0 is the nearby search, matching the icon and
				    // label that getView gives that row.
				    case 0: {
				    	Intent intent = new Intent(TicketsOfficeNavView.this, TicketsOfficeLocationPlainView.class);
				    	startActivity(intent);
				        break;
				    }
				    // This builds the same city dialog as the map-row branch, reached here at
				    // position 1.
				    case 1: {
				        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				        View searchDialog = inflater.inflate(R.layout.edittext_margin, null);
				        final AlertDialog.Builder builder = new AlertDialog.Builder(TicketsOfficeNavView.this);
				        
				        builder.setTitle(R.string.office_search_button);
				        builder.setView(searchDialog);
				        final EditText text = (EditText) searchDialog.findViewById(R.id.editText1);
				        text.setSingleLine();
				        text.setHint(R.string.office_search_hint);
				        
				        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int which) {
				                String cityString = text.getText().toString();
				                if (!TextUtils.isEmpty(cityString)) {
				                    Intent intent = new Intent(TicketsOfficeNavView.this, TicketsOfficePlainView.class);
				                    Bundle bundle = new Bundle();
				                    bundle.putString("city", cityString);
				                    intent.putExtras(bundle);
				                    startActivity(intent);
				                }
				            }
				        });
				        builder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int which) {}
				        });
				        builder.setCancelable(true);
				        AlertDialog dialog = builder.create();
				        dialog.show();
				        
				        text.requestFocus();
				        break;
				    }
                    default:
                        break;
				    }
				}
        	}
        });
	}
}
