/*
 * Binds the text and image views of a HomeDrawerAdapter row holder by looking up their ids in the
 * given source, and throws IllegalStateException when either view is missing; reset sets both
 * fields back to null.
 */
package com.calvinor.android.atrain.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Views;

import com.calvinor.android.atrain.R;

public class HomeDrawerAdapter$ViewHolder$$ViewInjector {
  public static void inject(Views.Finder finder, final HomeDrawerAdapter.ViewHolder target, Object source) {
    View view;
    // text is bound first, so a missing text view throws before image is looked up.
    view = finder.findById(source, R.id.text);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131165326' for field 'text' was not found. If this field binding is optional add '@Optional'.");
    }
    target.text = (TextView) view;
    view = finder.findById(source, R.id.image);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131165248' for field 'image' was not found. If this field binding is optional add '@Optional'.");
    }
    target.image = (ImageView) view;
  }

  public static void reset(HomeDrawerAdapter.ViewHolder target) {
    target.text = null;
    target.image = null;
  }
}
