package com.fenvirix.midian;

/**
 * One row of the chat list: a message between App.UID and a friend.
 */
public class Datas_Chat {
    private int Id, MessageId, ToUid, FromUid, IsRead;
    private String Message, Nickname, Time, Yingyong, Mediaurl;

    public Datas_Chat(int id, String message, int messageId, int toUid, int fromUid, String nickname, String time, String yingyong, String mediaurl, int isRead) {
        this.Id = id;
        this.Message = message;
        this.MessageId = messageId;
        this.ToUid = toUid;
        this.FromUid = fromUid;
        this.Nickname = nickname;
        this.Time = time;
        this.Yingyong = yingyong;
        this.Mediaurl = mediaurl;
        this.IsRead = isRead;
    }

    public int getMessageId() {return MessageId;}
    public int getFromUid() {return FromUid;}
    public String getMessage() {return Message;}
    public String getTime() {return Time;}
    public String getYingyong() {return Yingyong;}
}
