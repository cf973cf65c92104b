/*
 * Stand-in for androidx.activity.result.ActivityResultCallback (androidx activity, an AAR not
 * usable by Maven): receives the parsed result of a launched contract.
 */
package androidx.activity.result;

public interface ActivityResultCallback {
    void onActivityResult(Object result);
}
