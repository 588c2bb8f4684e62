/*
 * Gives typed access to the two buttons of the dialog_app_open_browser layout. Inflating creates
 * the layout and passes the root to bind, which looks up each button by id and throws on the first
 * one missing, so a constructed binding always holds both.
 */
package com.zenvetix.android.update.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewbinding.ViewBindings;

import com.zenvetix.android.update.R;

public final class DialogAppOpenBrowserBinding {
    private final LinearLayoutCompat rootView;

    public final AppCompatButton tvCancel;

    public final AppCompatButton tvOpen;

    /**
     * Private so that only bind, after its null checks, can create an instance.
     */
    private DialogAppOpenBrowserBinding(LinearLayoutCompat rootView, AppCompatButton tvCancel, AppCompatButton tvOpen) {
        this.rootView = rootView;
        this.tvCancel = tvCancel;
        this.tvOpen = tvOpen;
    }

    @NonNull
    public LinearLayoutCompat getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogAppOpenBrowserBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogAppOpenBrowserBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent supplies layout params for the root, while attaching is done separately below
        // and needs a non-null parent.
        View root = inflater.inflate(R.layout.dialog_app_open_browser, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogAppOpenBrowserBinding bind(@NonNull View rootView) {
        // Each required child is looked up in turn; the first missing one is reported by its id.
        int id;
        // A failed lookup breaks out of this block to the throw, leaving id set to the id that was
        // not found.
        missingId: {
            id = R.id.tvCancel;
            AppCompatButton tvCancel = ViewBindings.findChildViewById(rootView, id);
            if (tvCancel == null) {
                break missingId;
            }

            id = R.id.tvOpen;
            AppCompatButton tvOpen = ViewBindings.findChildViewById(rootView, id);
            if (tvOpen == null) {
                break missingId;
            }

            // The root itself must be a LinearLayoutCompat for this cast to succeed.
            return new DialogAppOpenBrowserBinding((LinearLayoutCompat) rootView, tvCancel, tvOpen);
        }
        // The failing id is reported by its resource name instead of its numeric value.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
