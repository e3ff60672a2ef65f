/*
 * Sizing contract: zoom measure, preferred size, baseline, resize and collapse flags.
 */
package unnamed;

public interface Measurable {
   int measure(ZoomLevel zoom);

   int getPreferredWidth();

   int getPreferredHeight();

   int getBaseline();

   boolean isResizable();

   boolean isCollapsible();
}
