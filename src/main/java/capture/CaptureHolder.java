/*
 * One mutable CaptureRequest reference, null until assigned.
 */
package capture;

/** Holds the request a capture result belongs to. */
public class CaptureHolder {
    public CaptureRequest request;
}
