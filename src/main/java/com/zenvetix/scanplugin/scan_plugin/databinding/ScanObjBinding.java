/*
 * View binding for the scan_obj layout: inflate creates it and optionally adds it to the parent,
 * and bind resolves the single scanning view by id. bind throws a NullPointerException naming the
 * id when the view is absent. The root is cast to FrameLayout, so a different root type throws
 * ClassCastException.
 */
package com.zenvetix.scanplugin.scan_plugin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.obreno.ocr.view.ScanObjectView;
import com.zenvetix.scanplugin.scan_plugin.R;

/**
 * Typed reference to the scanning view of scan_obj, resolved once by bind.
 */
public final class ScanObjBinding {
    private final FrameLayout rootView;

    public final ScanObjectView scanObjectView;

    private ScanObjBinding(FrameLayout rootView, ScanObjectView scanObjectView) {
        this.rootView = rootView;
        this.scanObjectView = scanObjectView;
    }

    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ScanObjBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated unattached and then added by hand, so bind always gets the layout root.
        View root = inflater.inflate(R.layout.scan_obj, parent, false);
        if (attachToParent) {
            // parent must not be null when attachToParent is true.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ScanObjBinding bind(@NonNull View rootView) {
        int id = R.id.scanObjectView;
        // The search covers the root's descendants, not the root view itself.
        ScanObjectView scanObjectView = ViewBindings.findChildViewById(rootView, id);
        if (scanObjectView == null) {
            // The message carries the full resource name, with the package, the id type and
            // scanObjectView.
            String missingId = rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }
        return new ScanObjBinding((FrameLayout) rootView, scanObjectView);
    }
}
