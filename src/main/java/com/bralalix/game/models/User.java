/*
 * Holds a user's profile as read from JSON: IDs, phone number, real-name and ID card details,
 * nickname, logo ID, token, fund account ID, user name, channel and a real-name verification flag.
 */
package com.bralalix.game.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Several JSON keys (real_name, reg_time, logo_id, fund_id, authed_realname) are mapped onto
 * differently named camelCase fields. registerTime is kept as a raw string. verified stays false
 * when authed_realname is missing.
 */
public class User implements Serializable {

    /**
     * 用于标识用户的字符串
     */
    @SerializedName("userid")
    public String userId = "";

    /**
     * 用户号码
     */
    @SerializedName("mobile")
    public String mobile = "";

    /**
     * 用户身份证号
     */
    @SerializedName("cardid")
    public String cardId = "";

    /**
     * 用户实名
     */
    @SerializedName("real_name")
    public String realName = "";

    /**
     * 登录注册时间
     */
    @SerializedName("reg_time")
    public String registerTime = "";

    /**
     * 用户昵称
     */
    @SerializedName("nickname")
    public String nickName = "";

    /**
     * 头像ID
     */
    @SerializedName("logo_id")
    public String logoId = "";

    /**
     * 认证信息
     */
    @SerializedName("token")
    public String token = "";

    /**
     * 虚拟资金账户ID
     */
    @SerializedName("fund_id")
    public String fundId = "";

    /**
     * 用户名
     */
    @SerializedName("username")
    public String userName = "";

    /**
     * 用户渠道
     */
    @SerializedName("pathChannel")
    public String pathChannel = "";

    /**
     * 实名认证
     */
    @SerializedName("authed_realname")
    public boolean verified;
}
