/*
 * Holds one day's price bar as read by Gson, mapping the JSON keys open, high, close, low and
 * volume onto short Java field names.
 */
package com.bralalix.game.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DayStock implements Serializable {
    /**
     * 当日开盘价格
     */
    @SerializedName("open")
    public double kp;

    /**
     * 当日最高成交股价
     */
    @SerializedName("high")
    public double zgcj;

    /**
     * 当日收盘价格
     */
    @SerializedName("close")
    public double sp;

    /**
     * 当日最低成交股价
     */
    @SerializedName("low")
    public double zdcj;

    /**
     * 当日成交数量
     */
    @SerializedName("volume")
    public double cjsl;

    /**
     * ma10, ma20 and ma5 keep their JSON key names, and a missing key leaves 0.0.
     */
    @SerializedName("ma10")
    public double ma10;

    @SerializedName("ma20")
    public double ma20;

    @SerializedName("ma5")
    public double ma5;

}
