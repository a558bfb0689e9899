/*
 * Carries a game's setup and counts as read from JSON: the rule text, K-line day count, entry fee
 * and funds, type, recipient counts per rank, player, applicant and winner counts, and the length
 * of the game in minutes.
 */
package com.bralalix.game.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Every numeric field is an int, so Gson rejects a non-whole JSON value for any of them instead of
 * rounding it, and a missing key leaves 0. The two string fields start empty, so a missing key
 * leaves "" rather than null.
 */
public class GameStatistics implements Serializable {
    /**
     * 规则说明
     */
    @SerializedName("ruleText")
    public String ruleText = "";

    /**
     * K线天数
     */
    @SerializedName("klineDays")
    public int klineDays;

    /**
     * 报名费用
     */
    @SerializedName("gameApplyFee")
    public int gameApplyFee;

    /**
     * 奖励类型名称
     */
    @SerializedName("typeName")
    public String typeName = "";

    /**
     *  报名可用资金
     */
    @SerializedName("gameApplyMoney")
    public int gameApplyMoney;


    /**
     * 类型ID
     */
    @SerializedName("typeid")
    public int typeid;

    /**
     * 奖励人数（第一名）
     */
    @SerializedName("priseMoneyNum1")
    public int priseMoneyNum1;

    /**
     * 奖励人数（第二名）
     */
    @SerializedName("priseMoneyNum2")
    public int priseMoneyNum2;

    /**
     * 奖励人数（第三名）
     */
    @SerializedName("priseMoneyNum3")
    public int priseMoneyNum3;

    /**
     * 奖励人数（其他名）
     */
    @SerializedName("priseMoneyNumOther")
    public int priseMoneyNumOther ;

    /**
     * 比赛人数
     */
    @SerializedName("gamePlayers")
    public int gamePlayers;

    /**
     * 报名人数
     */
    @SerializedName("applyPlayers")
    public int applyPlayers;

    /**
     * 游戏时长（单位为“分钟”）
     */
    @SerializedName("gameMinutes")
    public int gameMinutes;

    /**
     * 获奖人数
     */
    @SerializedName("prisePlayers")
    public int prisePlayers;

}
