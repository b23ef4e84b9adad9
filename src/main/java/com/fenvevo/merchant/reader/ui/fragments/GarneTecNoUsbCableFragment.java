/*
 * Gives GarneTecGenericConnectFragment a warning look built from a status string, a generic circle
 * tinted with the theme's warning colour attribute and a warning vector icon. Its view is the
 * parent's view with a close button inflated into it.
 */
package com.fenvevo.merchant.reader.ui.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.fenvevo.merchant.reader.R;
import com.fenvevo.merchant.reader.util.DrawableUtils;

public class GarneTecNoUsbCableFragment extends GarneTecGenericConnectFragment {
  @Override protected String getStatusText() {
    return getString(R.string.sumup_no_usb_device);
  }

  @Override protected Drawable getStatusImageBackground() {
    return DrawableUtils.getColoredDrawable(getContext(), R.drawable.generic_circle,
        R.attr.sumupColorWarning);
  }

  @Override protected Drawable getStatusImageIcon() {
    return VectorDrawableCompat.create(getResources(), R.drawable.sumup_vector_warning, null);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = super.onCreateView(inflater, container, savedInstanceState);
    LayoutInflater childLayoutInflater = getLayoutInflater(savedInstanceState);
    // Because a root is given, the inflater attaches the close button to the parent's view, and
    // that view has to be a ViewGroup for the cast to succeed.
    childLayoutInflater.inflate(R.layout.sumup_button_close, (ViewGroup) view);
    return view;
  }
}
