package com.fenvirix.midian;

/**
 * One row of the chat list: a message between App.UID and a friend. The constructor takes every
 * column that ChatActivity and WebSocketUtil hand over; only the ones read by the list are kept.
 */
public class Datas_Chat {
    private int MessageId, FromUid;
    private String Message, Time, Yingyong;

    public Datas_Chat(int id, String message, int messageId, int toUid, int fromUid, String nickname, String time, String yingyong, String mediaurl, int isRead) {
        this.Message = message;
        this.MessageId = messageId;
        this.FromUid = fromUid;
        this.Time = time;
        this.Yingyong = yingyong;
    }

    public int getMessageId() {return MessageId;}
    public int getFromUid() {return FromUid;}
    public String getMessage() {return Message;}
    public String getTime() {return Time;}
    public String getYingyong() {return Yingyong;}
}
