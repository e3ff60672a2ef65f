/*
 * Implemented by BrowserView, whose trimHistory keeps only the current page.
 */
package unnamed;

public interface HistoryBounded {
   void trimHistory();
}
