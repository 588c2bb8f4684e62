/*
 * Resolves the video_view layout into its record button, hint text view and video preview. inflate
 * creates the layout and optionally attaches it. bind looks the three views up in that order and
 * throws a NullPointerException naming the first missing id, so a bad layout fails at binding
 * rather than at first use. The root is cast to FrameLayout.
 */
package com.zenvetix.scanplugin.scan_plugin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.viewbinding.ViewBindings;

import com.obreno.ocr.view.RecordButton;
import com.zenvetix.scanplugin.scan_plugin.R;

/**
 * Typed references to the preview, hint text and record button of video_view, resolved once by bind.
 */
public final class VideoViewBinding {
    private final FrameLayout rootView;

    public final RecordButton recordButton;

    public final TextView textView;

    public final PreviewView videoPreview;

    private VideoViewBinding(FrameLayout rootView, RecordButton recordButton, TextView textView, PreviewView videoPreview) {
        this.rootView = rootView;
        this.recordButton = recordButton;
        this.textView = textView;
        this.videoPreview = videoPreview;
    }

    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static VideoViewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated unattached and then added by hand, so bind always gets the layout root.
        View root = inflater.inflate(R.layout.video_view, parent, false);
        // parent must be non-null when attachToParent is true.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static VideoViewBinding bind(@NonNull View rootView) {
        int id;
        // Every failed lookup breaks to the error path below with id holding its id. E.g. a layout
        // lacking both textView and videoPreview reports textView.
        missingId: {
            id = R.id.recordButton;
            RecordButton recordButton = ViewBindings.findChildViewById(rootView, id);
            if (recordButton == null) {
                break missingId;
            }

            id = R.id.textView;
            TextView textView = ViewBindings.findChildViewById(rootView, id);
            if (textView == null) {
                break missingId;
            }

            id = R.id.videoPreview;
            PreviewView videoPreview = ViewBindings.findChildViewById(rootView, id);
            if (videoPreview == null) {
                break missingId;
            }

            // Only reached when all three views were found, so every field is non-null.
            return new VideoViewBinding((FrameLayout) rootView, recordButton, textView, videoPreview);
        }
        // getResourceName turns the numeric id into readable text for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
