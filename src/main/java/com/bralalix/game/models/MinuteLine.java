/*
 * One intraday point read from JSON: the minute, price and traded amount, plus the index, volume
 * and ma5 values, whose fields keep their JSON key names.
 */
package com.bralalix.game.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MinuteLine implements Serializable {

    /**
     * 分钟线
     */
    @SerializedName("minute")
    public int minute;

    /**
     * 股价
     */
    @SerializedName("price")
    public double price;

    /**
     * 成交金额
     */
    @SerializedName("amount")
    public double amount;

    @SerializedName("index")
    public int index;

    @SerializedName("volume")
    public double volume;

    @SerializedName("ma5")
    public double ma5;

}
