/*
 * Holds one video entry, filled once by the constructor and read back through getters prefixed
 * with get_; get_videoId boxes its int into an Integer and price is kept as a double.
 */
package com.fenvirix.midian;

public class Module_Video {
    // 实列对象数组
    private int videoId, serviceId, isPay, click, duration;
    private String title, url, thumb, mp3, mp4;
    private double price;

    // 初始化
    public Module_Video(int videoId, String title, String url, int serviceId, String thumb, int click, int duration, double price, String mp3, String mp4  ) {
        // Arguments run videoId, title, url, serviceId, thumb, click, duration, price, mp3, mp4;
        // several adjacent ones share a type, so a swapped pair still compiles.
        this.videoId = videoId;
        this.title = title;
        this.url = url;
        this.thumb = thumb;
        this.serviceId = serviceId;
        this.isPay = isPay;
        this.click = click;
        this.duration = duration;
        this.price = price;
        this.mp3 = mp3;
        this.mp4 = mp4;

    }
    // 获取列表中的字段
    public Integer get_videoId() {return videoId;}
    public int get_serviceId() {return serviceId;}
    public int get_isPay() {return isPay;}
    public String get_title() {return title;}
    public String get_url() {return url;}
    public String get_mp3() {return mp3;}
    public String get_mp4() {return mp4;}
    public String get_thumb() {return thumb;}
    public int get_click() {return click;}
    public int get_duration() {return duration;}
    public double get_price() {return price;}

}
