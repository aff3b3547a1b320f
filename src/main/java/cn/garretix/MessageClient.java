/*
 * A named endpoint on a PlayerView's RouteCenter. It obtains a uid for its device id, queues
 * outgoing messages to the name set by setDest, and hands incoming ones to an OnReceivedCallback.
 * Use create, which returns null instead of throwing and passes the new client to view.addClient.
 * _mutex guards _center and _callback, and release clears both.
 */
package cn.garretix;

import cn.garretix.player.OnReceivedCallback;

public class MessageClient
{
    private static String TAG = "GarreTix";
    /**
     * Throws for a null view, a null callback, or when obtainUid returns 0, so a constructed
     * client always holds a non-zero uid.
     */
    MessageClient(PlayerView view, String device_id, OnReceivedCallback callback) throws RuntimeException
    {
        if (view == null)
            throw new RuntimeException("PlayerView Null");
        if (callback == null)
            throw new RuntimeException("OnReceivedCallback Null");
        int id = view.getRouteCenter().obtainUid(device_id);
        if (id == 0)
            throw new RuntimeException("name not valid!");
        _id = id;
        _name = device_id;
        _center = view.getRouteCenter();
        _callback = callback;
    }

    public static MessageClient create(PlayerView view, String device_id, OnReceivedCallback callback)
    {
        MessageClient client = null;
        try {
            client = new MessageClient(view, device_id, callback);
        }
        catch (Exception e) {
            android.util.Log.i(TAG, "createMessageClient: " + e.getMessage());
            return null;
        }
        // Reached only when construction succeeded, so view is known to be non-null here.
        view.addClient(client);
        return client;
    }

    /**
     * Clears _center and _callback under the lock, so a later send returns false and onReceived
     * drops the message. A second call does nothing.
     */
    public void release()
    {
        synchronized (_mutex)
        {
            if (_center == null)
                return;
            _center.releaseUid(_id);
            _id = 0;
            _center.removeClient(this);
            _callback = null;
            _center = null;
        }
    }

    public  boolean setDest(String dest)
    {
        _dest = dest;
        return true;
    }


    /**
     * Returns true once the message is queued, not when it is delivered. The destination name is
     * turned into a uid on every call, so a later setDest changes only later sends.
     */
    public boolean  send(Message body)
    {
        boolean ret = false;
        synchronized (_mutex)
        {
            if(_center != null)
            {
                // A result of 0 means the name has no uid, so the message is logged and dropped.
                int toId = _center.queryUidFromName(_dest);
                if (toId == 0)
                {
                    android.util.Log.i(TAG, "MessageClient dest notExist!!!");
                }
                else
                {
                    // MessageNative is an inner class of RouteCenter, so it must be created
                    // through a RouteCenter instance.
                    RouteCenter.MessageNative message =  _center.new MessageNative(_id, toId, body);
                    _center.queueMessage(message);
                    ret = true;
                }
            }
            return ret;
        }
    }

    void onReceived(String from, Message body)
    {
        // Copying the callback under the lock lets user code run without holding _mutex, so send
        // or release on other threads is not blocked meanwhile.
        OnReceivedCallback callback;
        synchronized (_mutex)
        {
            if (_callback == null)
            {
                android.util.Log.i(TAG, "Lost msg from: " + from);
                return;
            }
            callback = _callback;
        }
        // invoke outside the lock
        callback.onReceived(from, body);
    }

    protected int getUid()
    {
        return _id;
    }

    private int _id = 0;
    private String _name;
    private String _dest;
    private RouteCenter _center = null;
    private OnReceivedCallback _callback;
    private Object _mutex = new Object();//for multi thread
}
