/*
 * Resolves the scan_view layout into its camera preview and overlay. inflate creates the layout
 * and optionally attaches it, and bind finds each view by id in order, stopping at the first one
 * missing. The root is cast to FrameLayout, so a layout with a different root type throws
 * ClassCastException.
 */
package com.zenvetix.scanplugin.scan_plugin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.viewbinding.ViewBindings;

import com.obreno.ocr.view.OcrFaceOverlay;
import com.zenvetix.scanplugin.scan_plugin.R;

/**
 * Typed references to the preview and overlay of scan_view, resolved once by bind.
 */
public final class ScanViewBinding {
    private final FrameLayout rootView;

    public final PreviewView cameraPreview;

    public final OcrFaceOverlay overlay;

    private ScanViewBinding(FrameLayout rootView, PreviewView cameraPreview, OcrFaceOverlay overlay) {
        this.rootView = rootView;
        this.cameraPreview = cameraPreview;
        this.overlay = overlay;
    }

    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ScanViewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated unattached and then added by hand, so bind always gets the layout root.
        View root = inflater.inflate(R.layout.scan_view, parent, false);
        // Throws if parent is null while attachToParent is true.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ScanViewBinding bind(@NonNull View rootView) {
        int id;
        // A break from this labeled block skips the return and reaches the shared error path, with
        // id set to the lookup that failed. If both views are missing, only cameraPreview is
        // reported.
        missingId: {
            id = R.id.cameraPreview;
            // The lookup searches the root's descendants, so views may sit at any depth below it.
            PreviewView cameraPreview = ViewBindings.findChildViewById(rootView, id);
            if (cameraPreview == null) {
                break missingId;
            }

            id = R.id.overlay;
            OcrFaceOverlay overlay = ViewBindings.findChildViewById(rootView, id);
            if (overlay == null) {
                break missingId;
            }

            return new ScanViewBinding((FrameLayout) rootView, cameraPreview, overlay);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
