/*
 * Declares the accessors an item state offers: mode, style, bounds, kind.
 */
package unnamed;

public interface ItemState
{
    public byte getMode() ;
    public ItemList getStyle();
    public ItemList getBounds();
    public int getKind();

}
