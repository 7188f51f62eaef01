/*
 * Abstract base for the app's screens: subclasses supply show, isActive and close, and may
 * override processIncoming and processOutgoing, which by default return each TypedValue unchanged.
 */
package unnamed;

public abstract class AppScreen
{
    public AppScreen(int screenId)
    {
        this.screenId = screenId;
    }

    public abstract void show();
    public abstract boolean isActive();
    public abstract void close();

    public TypedValue processIncoming(final TypedValue value)
    {
        return value;
    }

    public TypedValue processOutgoing(final TypedValue value)
    {
        return value;
    }

    public int slot;
    public int screenId;
    public BitmapLoader container;

    public boolean covered;
}
