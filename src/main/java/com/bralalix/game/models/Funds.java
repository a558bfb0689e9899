/*
 * Holds a virtual fund account's IDs and its available, frozen and total amounts as read from
 * JSON. The string fields start empty, so a missing key leaves "" rather than null.
 */
package com.bralalix.game.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Funds implements Serializable {

    /**
     * 虚拟资金账户ID
     */
    @SerializedName("fundid")
    public String fundId = "";

    /**
     * 用于标识用户的字符串
     */
    @SerializedName("userid")
    public String userId = "";

    /**
     * 可用金额
     */
    @SerializedName("kyye")
    public double kyye;

    /**
     * 冻结金额
     */
    @SerializedName("djje")
    public double djje;

    /**
     * 余额
     */
    @SerializedName("ye")
    public double ye;

}
