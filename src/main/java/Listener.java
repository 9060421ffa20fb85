import java.util.Hashtable;

/**
 * Every method is abstract, so an implementer must define all eight callbacks, including ones it
 * ignores.
 */
public abstract interface Listener
{

    public abstract void onResponse(int i);

    public abstract void onCommand(int i);

    public abstract void onPlayerList(int i, String as[]);

    public abstract void onInvoiceList(int i, String as[]);

    public abstract void onSessionResult(int i);

    public abstract void onSubscription(int i, String as[]);

    public abstract void onNetworkEvent(int i, Hashtable hashtable);

    public abstract void onError(int i, int j);
}
