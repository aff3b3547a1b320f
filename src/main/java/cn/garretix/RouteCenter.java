/*
 * Routes messages between the MessageClients of one PlayerView through native code. Clients queue
 * MessageNative objects with queueMessage, and dispatchMessages drains that queue into
 * nativeDispatchMessage. Delivery to a client goes through postToUIThread, which finds the
 * destination by uid and posts its onReceived to the view's UI thread. _mutex guards the queue and
 * the client list, and most native calls run on a copy taken outside it.
 */
package cn.garretix;

import android.view.View;

import java.lang.ref.WeakReference;
import java.util.Vector;

public class RouteCenter
{
    /**
     * Wire form of a Message with source and destination uids. Its body is the same dictionary
     * object as the Message's, not a copy.
     */
    protected class MessageNative
    {
        protected MessageNative() {};

        protected MessageNative(int src, int dst, Message msg)
        {
            srcId = src;
            dstId = dst;
            Id = msg.Id;
            body = msg.body;
        }

        int version = 1;
        int srcId = 0;
        int dstId = 0;
        int Id = 0;
        GarreTixDictionary body = null;
    };

    RouteCenter(PlayerView view)
    {
        // A weak reference keeps the view collectable. Every native call passes _view.get(), which
        // becomes null once the view is gone.
        _view = new WeakReference<PlayerView>(view);
    }

    protected void initialize()
    {
        nativeSetCallback(_view.get());
    }

    protected int obtainUid(String name)
    {
        return nativeObtainUid(_view.get(), name);
    }

    protected String queryNameFromUid(int uid)
    {
        return nativeQueryNameFromUid(_view.get(), uid);
    }

    protected int queryUidFromName(String name)
    {
        return nativeQueryUidFromName(_view.get(), name);
    }

    /**
     * Compares by identity, so adding the same client twice logs an error and keeps a single
     * entry.
     */
    public void addClient(MessageClient client)
    {
        synchronized (_mutex)
        {
            for (MessageClient t : _clients)
            {
                if (t == client)
                {
                    android.util.Log.e(TAG,"duplicated MessageClient");
                    return;
                }
            }
            _clients.add(client);
        }
    }

    public void removeClient(MessageClient client)
    {
        synchronized (_mutex)
        {
            _clients.remove(client);
        }
    }


    public void dispatchMessages()
    {
        // The queue is moved into a local copy under the lock and dispatched outside it. Other
        // threads can still queue meanwhile, and those messages wait for the next call.
        Vector<MessageNative> tmp = new Vector<MessageNative>();
        synchronized (_mutex)
        {
            tmp.addAll(_msgs);
            _msgs.clear();
        }
        for (MessageNative t : tmp)
        {
            nativeDispatchMessage(_view.get(), t);
        }

    }

    public void queueMessage(MessageNative msg)
    {
        if (msg != null) {
            synchronized (_mutex)
            {
                _msgs.add(msg);
            }
        }
    }

    protected void releaseUid(int id)
    {
        nativeReleaseUid(_view.get(), id);
    }
    /**
     * Drops the native callback first. It then empties the client list under the lock and checks
     * each removed uid with the native name lookup outside it.
     */
    protected void clear()
    {
        nativeRemoveCallback(_view.get());
        Vector<MessageClient> tmp = new Vector<MessageClient>();
        synchronized (_mutex)
        {
            if (_clients.size() != 0)
                android.util.Log.i(TAG, "Android MessageClient Not Removed");
            tmp.addAll(_clients);
            _clients.clear();
        }
        for (MessageClient t : tmp)
        {
            String r = nativeQueryNameFromUid(_view.get(), t.getUid());
            if (r.length() == 0)
            {
                android.util.Log.i(TAG, "Android MessageClient Not Released before Removed");
                nativeReleaseUid(_view.get(), t.getUid());
            }
        }
        tmp.clear();
    }

    protected void postToUIThread(View view, MessageNative msg) {
        MessageClient target = null;
        String  from = null;
        // Clients are matched by destination uid and the first match wins. The sender's name is
        // fetched while the lock is still held.
        synchronized (_mutex) {
            for (MessageClient t : _clients)
            {
                if (t.getUid() == msg.dstId)
                {
                    target = t;
                    from = nativeQueryNameFromUid(_view.get(), msg.srcId);
                    break;
                }
            }
        }
        // from is set only together with target, so the short-circuit never calls length() on
        // null. An empty sender name also drops the message.
        if (target != null && from.length() != 0)
        {
            final Message m = new Message(msg.Id, msg.body);
            final MessageClient finalClient = target;
            final String finalFrom = from;
            // View.post runs the Runnable on the UI thread, so onReceived arrives there whatever
            // thread called this method.
            view.post(new Runnable()
            {
                @Override
                public void run()
                {
                    finalClient.onReceived(finalFrom, m);
                }
            });
        }
        else
        {
            android.util.Log.i(TAG, "CenterMayDropMessage");
        }
    }

    private void postMessageOnbehalfRouteCenter(MessageNative msg)
    {
        // If the view is already collected, the message is dropped without a log line.
        PlayerView v = _view.get();
        if (null != v)
            postToUIThread(v, msg);
    }

    private Vector<MessageNative> _msgs = new Vector<MessageNative>();
    private Vector<MessageClient> _clients = new Vector<MessageClient>();
    private Object _mutex = new Object();//for multi thread
    private String TAG = "GarreTix";
    private WeakReference<PlayerView> _view;
    private native void nativeDispatchMessage(PlayerView view, MessageNative message);
    private native void nativeSetCallback(PlayerView view);
    private native void nativeRemoveCallback(PlayerView view);
    private native int nativeObtainUid(PlayerView view, String name);
    private native void nativeReleaseUid(PlayerView view, int id);
    private native  String nativeQueryNameFromUid(PlayerView view, int id);
    private native  int nativeQueryUidFromName(PlayerView view, String name);
}
