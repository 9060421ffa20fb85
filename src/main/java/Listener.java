import java.util.Hashtable;

/**
 * An implementer must define all eight callbacks, including ones it ignores.
 */
public interface Listener
{

    public void onResponse(int commandId);

    public void onCommand(int commandId);

    public void onPlayerList(int status, String[] actors);

    public void onInvoiceList(int status, String[] invoices);

    public void onSessionResult(int status);

    public void onSubscription(int status, String[] list);

    public void onNetworkEvent(int type, Hashtable event);

    public void onError(int commandId, int status);
}
