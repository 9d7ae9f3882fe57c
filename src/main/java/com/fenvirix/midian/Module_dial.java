/*
 * Pairs a number string with a tag string, both set once in the constructor and read through
 * getters.
 */
package com.fenvirix.midian;

public class Module_dial {
    private String num;
    // 标记
    private String tag;
    // 初始化
    public Module_dial(String num, String tag) {
        this.num = num;
        this.tag = tag;
    }
    // 获取列表中的字段
    public String getNum() {return num;}
    public String getTag() {return tag;}
}
