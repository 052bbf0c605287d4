package com.lanveria.entity.login;

/**
 * Login channels. LoginUtil.getGUID returns an empty GUID for FB and reads files for all others.
 */
public enum LoginType {
    /**
     * 游客
     */
    GUEST,
    /**
     * 新浪微博
     */
    SINA,

    /**
     * QQ
     */
    QQ,

    /**
     * 微信
     */
    WECHAT,
    /**
     * facebook
     */
    FB
}
