/*
 * One leaderboard entry read from JSON. The rank and the return rate arrive as strings, so they
 * must be parsed before they can be compared as numbers, while the prize amount is a double.
 */
package com.bralalix.game.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Ranking implements Serializable {
    /**
     * 排名
     */
    @SerializedName("sylPm")
    public String sylPm = "";

    /**
     * 收益率
     */
    @SerializedName("syl")
    public String syl = "";

    /**
     * 用户编号
     */
    @SerializedName("userid")
    public String userid = "";

    /**
     * 奖金数额
     */
    @SerializedName("priseMoney")
    public double priseMoney;

    /**
     * 昵称
     */
    @SerializedName("nickname")
    public String nickname = "";

}
