/*
 * Abstract Android Service base declaring only the constant MODE_DEFAULT, set to 0.
 */
package unnamed;

import android.app.Service;

public abstract class BaseService extends Service {
    public static final int MODE_DEFAULT = 0;
}
