/*
 * Holds one audio entry: the constructor copies its fourteen arguments into private fields and the
 * getters hand them back unchanged. The public list field starts as null, and neither the
 * constructor nor the getters touch it.
 */
package com.fenvirix.midian;

import java.util.List;

public class Module_Audio {
    // 实列对象数组
    public List<String> list = null;
    private int id, FolderId, ShowTime, SongId, isVip, nofile;
    private String Title, Path, Singer, Size, Duration, Thumb,described, sourceUrl;
    // 初始化
    public Module_Audio(int id, int FolderId, String Title, String described, String Path, String Singer, String Duration, String Size,
                        String Thumb, int SongId, int ShowTime, int isVip, String sourceUrl, int nofile) {
        // Arguments arrive in a different order from the fields: described comes before Path, and
        // Duration before Size. Most neighbours share a type, so swapped arguments still compile
        // and callers must follow this exact order.
        this.id = id;
        this.FolderId = FolderId;
        this.Title = Title;
        this.Path = Path;
        this.Singer = Singer;
        this.Size = Size;
        this.Duration = Duration;
        this.Thumb = Thumb;
        this.SongId = SongId;
        this.ShowTime = ShowTime;
        this.isVip = isVip;
        this.described = described;
        this.sourceUrl = sourceUrl;
        this.nofile = nofile;
    }
    // 获取列表中的字段
    public String getTitle() {return Title;}
    public String getPath() {return Path;}
    public String getSize() {return Size;}
    public String getSinger() {return Singer;}
    public String getThumb() {return Thumb;}
    public String getDescribed() {return described;}
    public int getShowTime() {return ShowTime;}
    public String getDuration() {return Duration;}
    public int getId() {return id;}
    public int getFolderId() {return FolderId;}
    public int getSongId() {return SongId;}
    public int getIsVip() {return isVip;}
    public int getNofile() {return nofile;}
    public String getSourceUrl() {return sourceUrl;}


}
