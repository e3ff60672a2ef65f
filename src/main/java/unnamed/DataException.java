/*
 * A checked exception; its public constructor ignores the screen it receives.
 */
package unnamed;

public final class DataException extends Exception {
  private DataException() {
  }

  public DataException(AbstractScreen screen) {
    this();
  }
}
