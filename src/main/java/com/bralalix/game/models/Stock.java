/*
 * Describes a stock used in a game, as read from JSON: its IDs, quote date, short name, market and
 * security codes, creation time and a count of its quote data.
 */
package com.bralalix.game.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * createTime is a long, but hqDay is kept as a string, so the two are handled differently. Each
 * string field starts empty, so a missing key leaves "" rather than null, and a missing number
 * leaves 0.
 */
public class Stock implements Serializable {
    /**
     * ID
     */
    @SerializedName("id")
    public String id = "";

    /**
     * 行情日期
     */
    @SerializedName("hqDay")
    public String hqDay = "";

    /**
     * 证券简称
     */
    @SerializedName("zqjc")
    public String zqjc = "";

    /**
     * 市场代码
     */
    @SerializedName("scdm")
    public String scdm = "";

    /**
     *  stockid
     */
    @SerializedName("stockid")
    public String stockid = "";

    /**
     * gameId
     */
    @SerializedName("gameId")
    public String gameId = "";

    /**
     * 证券代码
     */
    @SerializedName("zqdm")
    public String zqdm = "";

    /**
     * 创建时间
     */
    @SerializedName("createTime")
    public long createTime;

    /**
     * 行情数据量
     */
    @SerializedName("hqDataCount")
    public int hqDataCount;
}
