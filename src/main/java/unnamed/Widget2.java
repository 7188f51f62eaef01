package unnamed;

public abstract class Widget2
{
    public Widget2(int y)
    {
        posY = y;
    }

    public abstract void update();
    public abstract boolean isActive();
    public abstract void render();

    public TypedValue processIncoming(final TypedValue value)
    {
        return value;
    }

    public TypedValue processOutgoing(final TypedValue value)
    {
        return value;
    }

    public int posX;
    public int posY;
    public BitmapLoader container;

    public boolean visible;
}
