/*
 * The roots a file provider shares, by name, and its authority.
 */
package paths;

import java.util.Map;

public final class RootConfig {
    public final Map roots;
    public final String authority;

    public RootConfig(Map roots, String authority) {
        this.roots = roots;
        this.authority = authority;
    }
}
