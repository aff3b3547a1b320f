/*
 * Pairs a message id with a dictionary body; RouteCenter.MessageNative reads both package-private
 * fields directly when it wraps a message.
 */
package cn.garretix;

public class Message
{
       int Id = 0; //MessageId
       GarreTixDictionary body = null;

       public Message(int mid, GarreTixDictionary mbody)
       {
              Id = mid;
              body = mbody;
       }

       public int getId()
       {
              return Id;
       }

       public GarreTixDictionary getBody()
       {
              return body;
       }
}
