/*
 * Shows the user's favourite trains in a list and lets them open, remove or discard them. Rows
 * come from the favourites held by the app's Application object. A tap opens TrainDetailsView for
 * that train, a long-press offers a single remove item, and the options menu clears every
 * favourite after confirmation. Each change is written back with saveFavTrains() and the adapter
 * is told to redraw, both after edits and on every onStart.
 */
package com.calvinor.android.atrain;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calvinor.android.atrain.adapter.FavTrainAdapter;
import com.calvinor.android.atrain.model.FavTrains;

import java.util.List;

public class FavsView extends BaseView {

   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.favs);
      // The cast exposes the app's own Application subclass, which the listeners below use for
      // favourites, the query date and saving, so it is set before they are registered.
      application = (Application) getApplication();

      listView = (ListView) findViewById(R.id.listView);
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public final void onItemClick(AdapterView<?> parent, View view,
               int position, long id) {
            // Any exception while building the intent, such as a position past the end of the
            // list, is dropped and the tap opens nothing.
            try {
               // The tap position indexes straight into the favourites list, so it relies on the
               // adapter showing that list in the same order.
               FavTrains.FavTrain train = application.getFavTrains().getTrains()
                  .get(
                        position);
               String trainId = train.getId();

               Intent intent = new Intent(FavsView.this,
                     TrainDetailsView.class);
               android.os.Bundle bundle = new android.os.Bundle();
               // The id is sent upper-cased, and the details screen also gets the app's current
               // query date under "date".
               bundle.putString("id", trainId.toUpperCase());
               bundle.putString("date",
                     application.getQueryDate());
               intent.putExtras(bundle);
               startActivity(intent);
            } catch (Exception e) {
            }
         }
      });

      listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
         @Override
         public void onCreateContextMenu(ContextMenu menu, View v,
               ContextMenu.ContextMenuInfo menuInfo) {
            // Group 0, item id 0, order 0; onContextItemSelected recognises the remove action by
            // this id 0.
            menu.add(0, 0, 0, getString(R.string.fav_train_remove));
         }
      });

      List<FavTrains.FavTrain> trains = application.getFavTrains()
         .getTrains();
      adapter = new FavTrainAdapter(this, trains);
      listView.setAdapter(adapter);
   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      // The menu info carries the adapter position of the long-pressed row, which selects the
      // train to remove.
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

      boolean rel = false;
      switch (item.getItemId()) {
         case 0: // remove
         {
            FavTrains.FavTrain train = (FavTrains.FavTrain) listView.getAdapter()
               .getItem(
                     info.position);
            // Removal goes by train id, is saved at once, and then the list is redrawn; item ids
            // other than 0 fall through and return false.
            application.getFavTrains().unfavTrain(train.getId());
            application.saveFavTrains();
            adapter.notifyDataSetChanged();
            rel = true;
         }
         break;
      }

      return rel;
   }

   public boolean onCreateOptionsMenu(android.view.Menu menu) {
      getMenuInflater().inflate(R.menu.discard, menu);
      return super.onCreateOptionsMenu(menu);
   }

   public boolean onOptionsItemSelected(android.view.MenuItem item) {
      boolean rel = true;

      switch (item.getItemId()) {
         case R.id.menu_discard: {
            // One listener serves both dialog buttons: BUTTON1, the positive OK button, clears and
            // saves the whole favourites list and then closes this screen, while BUTTON2, the
            // negative one, does nothing.
            android.content.DialogInterface.OnClickListener listener = new android.content.DialogInterface.OnClickListener() {
               public final void onClick(
                     android.content.DialogInterface dialog, int which) {
                  switch (which) {
                     case android.content.DialogInterface.BUTTON2:
                        break;
                     case android.content.DialogInterface.BUTTON1: {
                        application.getFavTrains()
                           .getTrains().clear();
                        application.saveFavTrains();
                        finish();
                     }
                  }
               }
            };
            new android.support.v7.app.AlertDialog.Builder(
                  this).setMessage(
                  "全部删除吗?")
               .setPositiveButton(
                     android.R.string.ok, listener)
               .setNegativeButton(
                     android.R.string.cancel, listener)
               .show();
         }
         break;
         default:
            // Items other than discard go to BaseView's handling, and its result is returned.
            rel = super.onOptionsItemSelected(item);
            break;
      }
      return rel;
   }
   
   public void onStart() {
      super.onStart();
      // Redraws on every return to this screen so the list picks up changes to the favourites made
      // while it was stopped; onCreate has always set the adapter before onStart runs.
      adapter.notifyDataSetChanged();
   }

   ListView listView;
   FavTrainAdapter adapter;
   Application application;
}
