package unnamed;

public interface ItemState
{
    public byte getMode() ;
    public Bounds getStyle();

}
