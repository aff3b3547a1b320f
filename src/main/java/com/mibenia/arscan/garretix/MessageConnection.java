/*
 * Builds outgoing messages for a MessageClient: each public method fills a fresh
 * GarreTixDictionary with strings or an image buffer and sends it. A single lazily created
 * instance is handed out by getInstent, and the class holds no other state, so its methods can be
 * called in any order. Only loadedTaget reports back, passing the result of send to an optional
 * listener.
 */
package com.mibenia.arscan.garretix;

import android.util.Log;

import cn.garretix.BufferVariant;
import cn.garretix.BufferVariantType;
import cn.garretix.GarreTixDictionary;
import cn.garretix.Message;
import cn.garretix.MessageClient;

import com.easy.occlient.LoaderLocalEZP;
import com.easy.occlient.OCARTarget;
import com.easy.occlient.OCUtil;

/**
 * Stateless helper that packs values into an GarreTixDictionary. Each value is sent as a Message
 * whose id comes from MessageID, so the receiver must use the same ids and keys.
 */
public class MessageConnection {
    /**
     * Created by the first getInstent call and shared from then on.
     */
    private static MessageConnection messageConnection;
    private static Object object=new Object();
    /**
     * Guarded both by the class lock from static synchronized and by object; getInstent creates at
     * most one instance and returns it on every later call.
     */
    public static synchronized MessageConnection getInstent(){
        synchronized (object){
            if(messageConnection==null)
            messageConnection=new MessageConnection();
            return  messageConnection;
        }
    }

    /**
     * Copies name, size, targetId and meta from the target and adds its raw image bytes under
     * image, typed as an Image buffer; getImage must not return null, because its length is read.
     */
    public void loadTaget(OCARTarget ocarTarget, MessageClient messageClient){
        GarreTixDictionary garreTixDictionary=new GarreTixDictionary();
        garreTixDictionary.setString("name", ocarTarget.getName());
        garreTixDictionary.setString("size", ocarTarget.getSize());
        garreTixDictionary.setString("targetId", ocarTarget.getTargetId());
        garreTixDictionary.setString("meta", ocarTarget.getMeta());
        byte[] targetBytes=ocarTarget.getImage();
        garreTixDictionary.setBufferVariant("image",new BufferVariant(targetBytes,targetBytes.length, BufferVariantType.Image));
        messageClient.send(new Message(MessageID.LoadTarget.getId(),garreTixDictionary));
    }
    /**
     * Passes the three CRS values unchanged under the keys CRS_Key, CRS_Secret and CRS_Server.
     */
    public void sendCrsValues(String crs_key,String crs_secret,String crs_server,MessageClient messageClient){
        GarreTixDictionary garreTixDictionary=new GarreTixDictionary();
        garreTixDictionary.setString("CRS_Key", crs_key);
        garreTixDictionary.setString("CRS_Secret", crs_secret);
        garreTixDictionary.setString("CRS_Server", crs_server);
        messageClient.send(new Message(MessageID.sendCrsValues.getId(),garreTixDictionary));
    }

    /**
     * Sends only the id and image: the bytes come from the file whose path is the targets
     * directory path with targetId appended directly, no separator added, so the id also serves as
     * the file name.
     */
    public void loadTaget(String targetId, MessageClient messageClient){
        GarreTixDictionary garreTixDictionary=new GarreTixDictionary();
        garreTixDictionary.setString("targetId", targetId);
        byte[] targetBytes= OCUtil.getInstent().readFileContentAsBytes(LoaderLocalEZP.getInstent().getArTagetsFilePath()+targetId);
        garreTixDictionary.setBufferVariant("image",new BufferVariant(targetBytes,targetBytes.length, BufferVariantType.Image));
        messageClient.send(new Message(MessageID.LoadTarget.getId(),garreTixDictionary));
    }
    /**
     * Hands the boolean returned by send straight to the listener on the calling thread; with a
     * null listener that result is dropped.
     */
    public void loadedTaget(String targetId,MessageClient messageClient,MessageLisener<Boolean> messageLisener){
        GarreTixDictionary garreTixDictionary=new GarreTixDictionary();
        garreTixDictionary.setString("targetId", targetId);
        boolean isCanBack=messageClient.send(new Message(MessageID.LoadedTarget.getId(),garreTixDictionary));
        if(messageLisener!=null){
            messageLisener.over(isCanBack);
        }
    }
    /**
     * Only this test sender puts a field in its dictionary, the fixed string 11 under name; every
     * sender below sends an empty dictionary and differs only in its id.
     */
    public void sendMessageOne(MessageClient messageClient){
        GarreTixDictionary garreTixDictionary=new GarreTixDictionary();
        garreTixDictionary.setString("name", "11");
        Log.e("MsgLog", "sendMessageOne");
        messageClient.send(new Message(MessageID.TestSendIDOne.getId(),garreTixDictionary));
    }
    public void sendMessageTow(MessageClient messageClient){
        GarreTixDictionary garreTixDictionary=new GarreTixDictionary();
        Log.e("MsgLog", "sendMessageTow");
        messageClient.send(new Message(MessageID.TestSendIDTow.getId(),garreTixDictionary));
    }

    public void sendMessageTri(MessageClient messageClient){
        GarreTixDictionary garreTixDictionary=new GarreTixDictionary();
        Log.e("MsgLog","sendMessageTri");
        messageClient.send(new Message(MessageID.TestSendIDTri.getId(),garreTixDictionary));
    }

    public void sendMessageModelCenter(MessageClient messageClient){
        GarreTixDictionary garreTixDictionary=new GarreTixDictionary();
        Log.e("MsgLog","sendMessageTri");
        messageClient.send(new Message(MessageID.ModelCenter.getId(),garreTixDictionary));
    }


    public void sendMessageCameraReversal(MessageClient messageClient){
        GarreTixDictionary garreTixDictionary=new GarreTixDictionary();
        Log.e("MsgLog","sendMessageTri");
        messageClient.send(new Message(MessageID.CameraReversal.getId(),garreTixDictionary));
    }

    public void sendMessageScreenSwitching(MessageClient messageClient){
        GarreTixDictionary garreTixDictionary=new GarreTixDictionary();
        Log.e("MsgLog","sendMessageTri");
        messageClient.send(new Message(MessageID.VerticalScreenSwitching.getId(),garreTixDictionary));
    }
    public void sendMessageTest(MessageClient messageClient){
        GarreTixDictionary garreTixDictionary=new GarreTixDictionary();
        Log.e("MsgLog","sendMessageTri");
        messageClient.send(new Message(MessageID.Test.getId(),garreTixDictionary));
    }
    /**
     * Callback for a single result value; loadedTaget uses it with Boolean.
     */
    public static interface MessageLisener<T> {
         void over(T t);
    }

}
