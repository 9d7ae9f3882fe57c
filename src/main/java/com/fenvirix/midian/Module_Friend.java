/*
 * Holds one friend entry: the constructor stores seven values and the getters return them
 * unchanged, with getUid boxing the int id into an Integer.
 */
package com.fenvirix.midian;

public class Module_Friend {
    // 实列对象数组
    private int Uid, Type, MessageNumber;
    private String Userid, Nickname, Thumb, Message;
    // 初始化
    public Module_Friend(int Uid, String Message, String Userid, String Nickname, int Type, String Thumb, int MessageNumber) {
        // Parameter order is Uid, Message, Userid, Nickname, Type, Thumb, MessageNumber, which
        // differs from the field order.
        this.Uid = Uid;
        this.Nickname = Nickname;
        this.Thumb = Thumb;
        this.Userid = Userid;
        this.Type= Type;
        this.MessageNumber= MessageNumber;
        this.Message = Message;

    }
    // 获取列表中的字段
    public Integer getUid() {return Uid;}
    public String getUserid() {return Userid;}
    public int getMessageNumber() {return MessageNumber;}
    public int getType() {return Type;}
    public String getNickname() {return Nickname;}
    public String getThumb() {return Thumb;}
    public String getMessage() {return Message;}
}
