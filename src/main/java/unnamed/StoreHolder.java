/*
 * Exposes a VersionInfo store through its single getter.
 */
package unnamed;

public interface StoreHolder {
    VersionInfo getStore();
}
