/*
 * Gives typed access to the views of the dialog_app_dialog layout so callers never look children
 * up by id themselves. Both inflate overloads create the layout and hand its root to bind, which
 * resolves every required child, stops with an exception on the first one absent, and only then
 * calls the private constructor. All fields are final and set once, so a binding that exists
 * always holds a non-null reference for each child; getRoot returns the top view for use as dialog
 * content.
 */
package com.zenvetix.android.update.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewbinding.ViewBindings;

import com.zenvetix.android.update.R;

public final class DialogAppDialogBinding {
    /**
     * Kept private and exposed only through getRoot; its type matches the cast bind applies to the
     * root, so the layout's top element must be a LinearLayoutCompat.
     */
    private final LinearLayoutCompat rootView;

    public final TextView btnCancel;

    public final TextView btnUpdate;

    public final AppCompatImageView ivSkip;

    public final LinearLayoutCompat llLoading;

    public final LinearLayoutCompat llSkip;

    public final LinearLayoutCompat llSkipIvBg;

    public final LinearLayoutCompat llUpdateBtn;

    public final TextView tvContent;

    public final TextView tvProgress;

    public final TextView tvSilentHint;

    public final TextView tvVersion;

    public final View viewLine;

    /**
     * Private so that instances come only from bind, which has already checked every argument
     * against null.
     */
    private DialogAppDialogBinding(LinearLayoutCompat rootView, TextView btnCancel, TextView btnUpdate, AppCompatImageView ivSkip, LinearLayoutCompat llLoading, LinearLayoutCompat llSkip, LinearLayoutCompat llSkipIvBg, LinearLayoutCompat llUpdateBtn, TextView tvContent, TextView tvProgress, TextView tvSilentHint, TextView tvVersion, View viewLine) {
        this.rootView = rootView;
        this.btnCancel = btnCancel;
        this.btnUpdate = btnUpdate;
        this.ivSkip = ivSkip;
        this.llLoading = llLoading;
        this.llSkip = llSkip;
        this.llSkipIvBg = llSkipIvBg;
        this.llUpdateBtn = llUpdateBtn;
        this.tvContent = tvContent;
        this.tvProgress = tvProgress;
        this.tvSilentHint = tvSilentHint;
        this.tvVersion = tvVersion;
        this.viewLine = viewLine;
    }

    @NonNull
    public LinearLayoutCompat getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogAppDialogBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent the inflater has no container to build the root's layout params from, so
        // the caller must set them when adding the view elsewhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogAppDialogBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing the parent with false lets the root get layout params suited to that parent
        // while attaching stays a separate step; attachToParent true therefore needs a non-null
        // parent, since addView is called on it.
        View root = inflater.inflate(R.layout.dialog_app_dialog, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // The root is bound whether or not it was attached, so both paths yield the same checked
        // binding.
        return bind(root);
    }

    @NonNull
    public static DialogAppDialogBinding bind(@NonNull View rootView) {
        // Each required child is looked up in turn; the first missing one is reported by its id.
        int id;
        // Leaving this labelled block by break skips the return and falls through to the throw,
        // with id still holding the id whose lookup just failed; if all twelve lookups succeed,
        // the return exits and the throw is never reached.
        missingId: {
            id = R.id.btnCancel;
            TextView btnCancel = ViewBindings.findChildViewById(rootView, id);
            if (btnCancel == null) {
                break missingId;
            }

            id = R.id.btnUpdate;
            TextView btnUpdate = ViewBindings.findChildViewById(rootView, id);
            if (btnUpdate == null) {
                break missingId;
            }

            id = R.id.ivSkip;
            AppCompatImageView ivSkip = ViewBindings.findChildViewById(rootView, id);
            if (ivSkip == null) {
                break missingId;
            }

            id = R.id.llLoading;
            LinearLayoutCompat llLoading = ViewBindings.findChildViewById(rootView, id);
            if (llLoading == null) {
                break missingId;
            }

            id = R.id.llSkip;
            LinearLayoutCompat llSkip = ViewBindings.findChildViewById(rootView, id);
            if (llSkip == null) {
                break missingId;
            }

            id = R.id.llSkipIvBg;
            LinearLayoutCompat llSkipIvBg = ViewBindings.findChildViewById(rootView, id);
            if (llSkipIvBg == null) {
                break missingId;
            }

            id = R.id.llUpdateBtn;
            LinearLayoutCompat llUpdateBtn = ViewBindings.findChildViewById(rootView, id);
            if (llUpdateBtn == null) {
                break missingId;
            }

            id = R.id.tvContent;
            TextView tvContent = ViewBindings.findChildViewById(rootView, id);
            if (tvContent == null) {
                break missingId;
            }

            id = R.id.tvProgress;
            TextView tvProgress = ViewBindings.findChildViewById(rootView, id);
            if (tvProgress == null) {
                break missingId;
            }

            id = R.id.tvSilentHint;
            TextView tvSilentHint = ViewBindings.findChildViewById(rootView, id);
            if (tvSilentHint == null) {
                break missingId;
            }

            id = R.id.tvVersion;
            TextView tvVersion = ViewBindings.findChildViewById(rootView, id);
            if (tvVersion == null) {
                break missingId;
            }

            id = R.id.viewLine;
            View viewLine = ViewBindings.findChildViewById(rootView, id);
            if (viewLine == null) {
                break missingId;
            }

            // The cast needs the passed root to be a LinearLayoutCompat; any other view type fails
            // here with ClassCastException even though all children were found.
            return new DialogAppDialogBinding((LinearLayoutCompat) rootView, btnCancel, btnUpdate, ivSkip,
                    llLoading, llSkip, llSkipIvBg, llUpdateBtn, tvContent, tvProgress, tvSilentHint,
                    tvVersion, viewLine);
        }
        // The integer id is turned into its resource name so the message names the missing view
        // rather than showing a raw number.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
