// Stand-in for the PDA scanner SDK's scan callback (a device SDK no registry serves).
package com.obreno.pdasdk;

public interface ScanCallback {
    void onScanResult(String scanData);
}
