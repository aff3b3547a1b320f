package cn.garretix.player;

import cn.garretix.Message;

/**
 * Called on the UI thread with the sender's name and the message a MessageClient received.
 */
public interface OnReceivedCallback
{
    void onReceived(String from, Message body);
}
