/*
 * Launches an activity-result contract through registry a, using a string key that must already
 * map to a request code in the registry's map b. The key is added to collection d before
 * registry.b runs with the code, contract and input. If that call throws, the key is removed
 * again, so a failed launch leaves d as it was. Both mode branches perform the same steps.
 */
package unnamed;

import java.util.HashMap;

public final class ResultLauncherImpl extends ComponentDialogBase {

    public final int mode;

    public final ResultContract contract;

    public final String key;

    public final androidx.activity.result.a registry;

    /**
     * mode only selects a switch branch in launch2; any value other than 0 takes the default
     * branch.
     */
    public ResultLauncherImpl(androidx.activity.result.a registry, String key, ResultContract contract, int mode) {
        this.mode = mode;
        this.registry = registry;
        this.key = key;
        this.contract = contract;
    }

    @Override
    public final void launch2(Object input) {
        switch (this.mode) {
            case 0: {
                androidx.activity.result.a registry = this.registry;
                HashMap keyToCode = registry.b;
                String key = this.key;
                Integer requestCode = (Integer) keyToCode.get(key);
                ResultContract contract = this.contract;
                // A null code means the key is not present in b; the launch then fails with an
                // IllegalStateException that names the contract and input.
                if (requestCode != null) {
                    registry.d.add(key);
                    try {
                        registry.b(requestCode.intValue(), contract, input);
                        return;
                    } catch (Exception e) {
                        registry.d.remove(key);
                        // The original exception is rethrown after the key is removed from d, so
                        // callers see the real failure.
                        throw e;
                    }
                }
                throw new IllegalStateException("Attempting to launch an unregistered ActivityResultLauncher with contract " + contract + " and input " + input + ". You must ensure the ActivityResultLauncher is registered before calling launch().");
            }
            default: {
                androidx.activity.result.a registry = this.registry;
                HashMap keyToCode = registry.b;
                String key = this.key;
                Integer requestCode = (Integer) keyToCode.get(key);
                ResultContract contract = this.contract;
                if (requestCode != null) {
                    registry.d.add(key);
                    try {
                        registry.b(requestCode.intValue(), contract, input);
                        return;
                    } catch (Exception e) {
                        registry.d.remove(key);
                        throw e;
                    }
                }
                throw new IllegalStateException("Attempting to launch an unregistered ActivityResultLauncher with contract " + contract + " and input " + input + ". You must ensure the ActivityResultLauncher is registered before calling launch().");
            }
        }
    }
}
