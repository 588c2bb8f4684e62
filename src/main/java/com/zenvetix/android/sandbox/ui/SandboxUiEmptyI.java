package com.zenvetix.android.sandbox.ui;

/**
 * Placeholder class without members.
 */
public final class SandboxUiEmptyI {
}
