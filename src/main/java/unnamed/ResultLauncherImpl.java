/*
 * Launches an activity-result contract through the registry, using a string key that must already
 * map to a request code in the registry's map keyToRc. The key is added to launchedKeys before
 * registry.onLaunch runs with the code, contract and input. If that call throws, the key is
 * removed again, so a failed launch leaves launchedKeys as it was. Both mode branches perform the
 * same steps.
 */
package unnamed;

import androidx.activity.result.ActivityResultRegistry;

public final class ResultLauncherImpl extends ComponentDialogBase {

    public final int mode;

    public final ResultContract contract;

    public final String key;

    public final ActivityResultRegistry registry;

    /**
     * mode only selects a switch branch in launch; any value other than 0 takes the default
     * branch.
     */
    public ResultLauncherImpl(ActivityResultRegistry registry, String key, ResultContract contract, int mode) {
        this.mode = mode;
        this.registry = registry;
        this.key = key;
        this.contract = contract;
    }

    @Override
    public final void launch(Object input) {
        switch (this.mode) {
            case 0: {
                ActivityResultRegistry registry = this.registry;
                String key = this.key;
                Integer requestCode = (Integer) registry.keyToRc.get(key);
                ResultContract contract = this.contract;
                // A null code means the key is not present in keyToRc; the launch then fails with
                // an IllegalStateException that names the contract and input.
                if (requestCode != null) {
                    registry.launchedKeys.add(key);
                    try {
                        registry.onLaunch(requestCode.intValue(), contract, input);
                        return;
                    } catch (Exception e) {
                        registry.launchedKeys.remove(key);
                        // The original exception is rethrown after the key is removed from
                        // launchedKeys, so callers see the real failure.
                        throw e;
                    }
                }
                throw new IllegalStateException("Attempting to launch an unregistered ActivityResultLauncher with contract " + contract + " and input " + input + ". You must ensure the ActivityResultLauncher is registered before calling launch().");
            }
            default: {
                ActivityResultRegistry registry = this.registry;
                String key = this.key;
                Integer requestCode = (Integer) registry.keyToRc.get(key);
                ResultContract contract = this.contract;
                if (requestCode != null) {
                    registry.launchedKeys.add(key);
                    try {
                        registry.onLaunch(requestCode.intValue(), contract, input);
                        return;
                    } catch (Exception e) {
                        registry.launchedKeys.remove(key);
                        throw e;
                    }
                }
                throw new IllegalStateException("Attempting to launch an unregistered ActivityResultLauncher with contract " + contract + " and input " + input + ". You must ensure the ActivityResultLauncher is registered before calling launch().");
            }
        }
    }
}
