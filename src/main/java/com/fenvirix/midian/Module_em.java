/*
 * Wraps a single key string that is set at construction and returned by getKey.
 */
package com.fenvirix.midian;

public class Module_em {
    private String key;
    // 初始化
    public Module_em(String key) {
        this.key = key;
    }
    // 获取列表中的字段
    public String getKey() {return key;}
}
