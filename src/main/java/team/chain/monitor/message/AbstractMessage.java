/*
 * Serializable base for monitor messages. Construction stamps the local IP and host name from
 * MyProbe and the wall-clock time in milliseconds. Subclasses set msgType, which getMsgType maps
 * back to a MessageTypes constant.
 */
package team.chain.monitor.message;

import java.io.Serializable;

import team.chain.monitor.agent.MyProbe;

public class AbstractMessage implements Serializable {
    public byte msgType;
    public long timestamp;
    protected String hostName;
    public String IP;


    public AbstractMessage() {
        this.IP = MyProbe.getIp();
        this.hostName = MyProbe.getHostName();
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * Returns null when msgType holds a byte with no matching constant.
     */
    public MessageTypes getMsgType(){
        return MessageTypes.fromByte(msgType);
    }
    public void setMsgType(byte msgType) {
        this.msgType = msgType;
    }

    public String getHostName() {
        return hostName;
    }

    public String getIP() {
        return IP;
    }
}
