/*
 * One stock position read from JSON: the security code and short name, the total, available and
 * frozen quantities, and the cost and market prices. The quantities are ints, so Gson rejects
 * non-whole values for them.
 */
package com.bralalix.game.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Shareholding implements Serializable {
    /**
     * 证券代码
     */
    @SerializedName("zqdm")
    public String zqdm = "";

    /**
     * 证券简称
     */
    @SerializedName("zqjc")
    public String zqjc = "";

    /**
     * 余额
     */
    @SerializedName("ye")
    public int ye;

    /**
     * 可用余额
     */
    @SerializedName("kyye")
    public int kyye;

    /**
     * 冻结余额
     */
    @SerializedName("djye")
    public int djye;

    /**
     * 成本价
     */
    @SerializedName("cbj")
    public double cbj;

    /**
     * 市场价
     */
    @SerializedName("spj")
    public double spj;

}
