/*
 * inflate builds the capture layout, and bind looks up its camera preview and overlay by id. A
 * layout missing either view fails at once with a NullPointerException naming that id, instead of
 * at first use. The root must be a FrameLayout, since bind casts it.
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
 * Typed references to the preview and overlay of capture, resolved once by bind.
 */
public final class CaptureBinding {
    private final FrameLayout rootView;

    public final PreviewView capturePreview;

    public final OcrFaceOverlay overlay;

    private CaptureBinding(FrameLayout rootView, PreviewView capturePreview, OcrFaceOverlay overlay) {
        this.rootView = rootView;
        this.capturePreview = capturePreview;
        this.overlay = overlay;
    }

    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static CaptureBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated unattached and then added by hand, so bind always gets the layout root.
        View root = inflater.inflate(R.layout.capture, parent, false);
        if (attachToParent) {
            // A null parent with attachToParent true throws here.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static CaptureBinding bind(@NonNull View rootView) {
        int id;
        // Each failed lookup breaks out of this labeled block to the single error path below, with
        // id still holding the id that was not found. E.g. a missing overlay reports the overlay
        // id even though the preview was found.
        missingId: {
            id = R.id.capturePreview;
            PreviewView capturePreview = ViewBindings.findChildViewById(rootView, id);
            if (capturePreview == null) {
                break missingId;
            }

            id = R.id.overlay;
            OcrFaceOverlay overlay = ViewBindings.findChildViewById(rootView, id);
            if (overlay == null) {
                break missingId;
            }

            return new CaptureBinding((FrameLayout) rootView, capturePreview, overlay);
        }
        // getResourceName gives the package:type/name form for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
