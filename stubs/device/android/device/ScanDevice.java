// Stand-in for the handheld scanner maker's SDK class android.device.ScanDevice, which is not
// served by any registry. MP_WKFL only declares a field of it; the scanner itself reaches the app
// as the broadcast "scan.rcv.message" (extras barocode, length).
package android.device;

public class ScanDevice {
}
