/*
 * Holds one public static instance slot and no other state.
 */
package unnamed;

public class AppLockManager {

  public static AppLockManager instance;
}
