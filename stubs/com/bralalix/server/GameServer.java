/*
 * Stand-in for the company's game server, which can't be had here. A small HTTP server (the JDK's
 * com.sun.net.httpserver, answers written with Gson) that answers the app's calls as ../shared/server-api.md
 * lists them: users registered by phone with a starting fund, SMS codes (printed on the console, as the SMS
 * they stand for), the three game rooms, games that fill with computer players, generated quotes, the game
 * funds changed by buy and sell, the ranking by profit rate and the prizes paid at the end.
 * Everything lives in memory; the time is the JVM's System.currentTimeMillis().
 */
package com.bralalix.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

public class GameServer {
    /** 新用户的初始资金（分） */
    private static final long START_FUND = 2000000;
    /** 每局每分钟，每个交易日有多少条分钟线（客户端每秒显示4条） */
    private static final int LINES_PER_GAME_MINUTE = 80;
    private static final String[] STOCK_NAMES = {"蘑菇科技", "云杉股份", "青松电子", "白鹭航运"};

    private final Gson gson = new Gson();
    private final Random random = new Random();
    private final Map<String, Account> accountsByMobile = new HashMap<>();
    private final Map<String, Account> accountsByToken = new HashMap<>();
    private final Map<String, String> authCodes = new HashMap<>();
    private final Set<String> checkedMobiles = new HashSet<>();
    private final Map<String, Game> games = new HashMap<>();
    private final Map<String, Player> playersByFund = new HashMap<>();
    private final Room[] rooms = {
            new Room(1, "新手场", 3, 10000, 0, 100, 50, 20, 0, 3),
            new Room(2, "大众场", 5, 10000, 10, 500, 200, 100, 20, 5),
            new Room(3, "高手场", 10, 100000, 100, 5000, 2000, 1000, 100, 10)};
    private int nextId = 1;

    public static GameServer start(int port) throws IOException {
        final GameServer server = new GameServer();
        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/intf/app/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                server.handle(exchange);
            }
        });
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            body.write(buffer, 0, n);
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : body.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        Map<String, Object> answer;
        synchronized (this) {
            try {
                answer = answer(exchange.getRequestURI().getPath(), form, accountsByToken.get(form.get("token")));
            } catch (RuntimeException e) {
                answer = fail("请求参数有误");
            }
        }
        byte[] bytes = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private Map<String, Object> answer(String path, Map<String, String> form, Account me) {
        String mobile = form.get("mobile");
        switch (path) {
            case "/intf/app/user/getMobileAuthcode":
                return sendAuthCode(mobile, form.get("itype"));
            case "/intf/app/user/checkMobileAuthcode":
                if (!form.get("checkcode").equals(authCodes.get(mobile))) {
                    return fail("验证码错误");
                }
                checkedMobiles.add(mobile);
                return ok();
            case "/intf/app/user/register":
                return register(mobile, form.get("checkcode"), form.get("pwd"));
            case "/intf/app/user/resetPassword":
                if (!checkedMobiles.remove(mobile) || !accountsByMobile.containsKey(mobile)) {
                    return fail("请先验证手机号码");
                }
                accountsByMobile.get(mobile).pwd = form.get("pwd");
                return ok();
            case "/intf/app/user/login":
                Account account = accountsByMobile.get(mobile);
                if (account == null || !account.pwd.equals(form.get("pwd"))) {
                    return fail("手机号码或密码错误");
                }
                return account.toUser();
            case "/intf/app/game/gameStatForIndex":
                List<Object> list = new ArrayList<>();
                for (Room room : rooms) {
                    list.add(room.statistics());
                }
                Map<String, Object> statistics = ok();
                statistics.put("list", list);
                return statistics;
        }
        if (me == null) {
            return fail("请先登录");
        }
        switch (path) {
            case "/intf/app/user/getFund":
                Map<String, Object> funds = new LinkedHashMap<>();
                funds.put("fundid", me.fundid);
                funds.put("userid", me.userid);
                funds.put("kyye", me.fund);
                funds.put("djje", 0);
                funds.put("ye", me.fund);
                Map<String, Object> fundAnswer = ok();
                fundAnswer.put("data", funds);
                return fundAnswer;
            case "/intf/app/game/apply":
                return apply(me, rooms[Integer.parseInt(form.get("typeId")) - 1]);
            case "/intf/app/game/getGame":
                return games.get(form.get("gameId")).state(me);
            case "/intf/app/game/cancelApply":
                return games.get(form.get("gameId")).cancel(me);
            case "/intf/app/game/getStockMinuteLine":
                Map<String, Object> minuteLines = ok();
                minuteLines.put("stockMinuteList", games.get(form.get("gameId")).minuteLines);
                return minuteLines;
            case "/intf/app/game/getStockKLine":
                Map<String, Object> kLines = ok();
                kLines.put("stockKLineList", games.get(form.get("gameId")).kLines);
                return kLines;
            case "/intf/app/game/querySylPM":
                return games.get(form.get("gameId")).ranking(me, Integer.parseInt(form.get("count")), "1".equals(form.get("addMyPM")));
        }
        Player player = playersByFund.get(form.get("gameFundid"));
        if (player == null || player.account != me) {
            return fail("资金账户不存在");
        }
        switch (path) {
            case "/intf/app/trade/buy":
            case "/intf/app/trade/sell":
                return player.trade(path.endsWith("buy"), Double.parseDouble(form.get("price")), Integer.parseInt(form.get("volume")));
            case "/intf/app/trade/queryGameGf":
                return player.holding();
        }
        return fail("未知请求");
    }

    private Map<String, Object> sendAuthCode(String mobile, String itype) {
        boolean registered = accountsByMobile.containsKey(mobile);
        if ("4".equals(itype) && !registered) {
            return fail("该手机号码未注册");
        } else if (!"4".equals(itype) && registered) {
            return fail("该手机号码已注册");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        authCodes.put(mobile, code);
        System.out.println("【短信】" + mobile + "：您的验证码是" + code);
        return ok();
    }

    private Map<String, Object> register(String mobile, String checkcode, String pwd) {
        if (accountsByMobile.containsKey(mobile)) {
            return fail("该手机号码已注册");
        } else if (!checkcode.equals(authCodes.get(mobile))) {
            return fail("验证码错误");
        }
        authCodes.remove(mobile);
        Account account = new Account();
        int id = nextId++;
        account.userid = "u" + id;
        account.fundid = "f" + id;
        account.mobile = mobile;
        account.nickname = "股友" + mobile.substring(Math.max(0, mobile.length() - 4));
        account.token = UUID.randomUUID().toString();
        account.pwd = pwd;
        account.fund = START_FUND;
        accountsByMobile.put(mobile, account);
        accountsByToken.put(account.token, account);
        return account.toUser();
    }

    private Map<String, Object> apply(Account me, Room room) {
        if (me.fund < (room.applyMoney + room.applyFee) * 100L) {
            return fail("可用资金不足");
        }
        Game game = room.waiting == null ? room.waiting = new Game(room) : room.waiting;
        Player player = game.join(me, me.userid, me.nickname);
        me.fund -= room.applyFee * 100L;
        Map<String, Object> answer = ok();
        answer.put("gameId", game.id);
        answer.put("gameFundid", player.fundid);
        return answer;
    }

    private static Map<String, Object> ok() {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("code", 0);
        return answer;
    }

    private static Map<String, Object> fail(String msg) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("code", 1);
        answer.put("msg", msg);
        return answer;
    }

    private static double round(double value, int digits) {
        double scale = Math.pow(10, digits);
        return Math.round(value * scale) / scale;
    }

    private static class Account {
        String userid, fundid, mobile, nickname, token, pwd;
        long fund;

        Map<String, Object> toUser() {
            Map<String, Object> user = ok();
            user.put("userid", userid);
            user.put("mobile", mobile);
            user.put("nickname", nickname);
            user.put("token", token);
            user.put("fund_id", fundid);
            return user;
        }
    }

    private class Room {
        final int typeid, gamePlayers, applyMoney, applyFee, prize1, prize2, prize3, prizeOther, prisePlayers;
        final String typeName;
        final int gameMinutes = 3;
        final int klineDays = 30;
        Game waiting;

        Room(int typeid, String typeName, int gamePlayers, int applyMoney, int applyFee,
             int prize1, int prize2, int prize3, int prizeOther, int prisePlayers) {
            this.typeid = typeid;
            this.typeName = typeName;
            this.gamePlayers = gamePlayers;
            this.applyMoney = applyMoney;
            this.applyFee = applyFee;
            this.prize1 = prize1;
            this.prize2 = prize2;
            this.prize3 = prize3;
            this.prizeOther = prizeOther;
            this.prisePlayers = prisePlayers;
        }

        Map<String, Object> statistics() {
            Map<String, Object> statistics = new LinkedHashMap<>();
            statistics.put("typeid", typeid);
            statistics.put("typeName", typeName);
            statistics.put("gamePlayers", gamePlayers);
            statistics.put("applyPlayers", waiting == null ? 0 : waiting.players.size());
            statistics.put("gameApplyMoney", applyMoney);
            statistics.put("gameApplyFee", applyFee);
            statistics.put("priseMoneyNum1", prize1);
            statistics.put("priseMoneyNum2", prize2);
            statistics.put("priseMoneyNum3", prize3);
            statistics.put("priseMoneyNumOther", prizeOther);
            statistics.put("prisePlayers", prisePlayers);
            statistics.put("gameMinutes", gameMinutes);
            statistics.put("klineDays", klineDays);
            statistics.put("ruleText", "<p>每局" + gamePlayers + "人，报名费" + applyFee + "元，发放比赛资金" + applyMoney
                    + "元。</p><p>" + gameMinutes + "分钟内买卖同一只股票，按收益率排名，前" + prisePlayers + "名获得奖金。</p>");
            return statistics;
        }
    }

    private class Game {
        final String id = "g" + nextId++;
        final Room room;
        final List<Player> players = new ArrayList<>();
        final List<Map<String, Object>> minuteLines = new ArrayList<>();
        final List<Map<String, Object>> kLines = new ArrayList<>();
        final Map<String, Object> stock = new LinkedHashMap<>();
        long startTime;
        long overTime;
        boolean prizesPaid;

        Game(Room room) {
            this.room = room;
            int perDay = room.gameMinutes * LINES_PER_GAME_MINUTE;
            double price = round(5 + random.nextDouble() * 25, 2);
            List<Double> ma5 = new ArrayList<>();
            for (int i = 0; i < 3 * perDay; i++) {
                price = Math.max(0.01, round(price * (1 + random.nextGaussian() * 0.002), 2));
                int volume = 100 * (10 + random.nextInt(500));
                ma5.add(price);
                if (ma5.size() > 5) {
                    ma5.remove(0);
                }
                Map<String, Object> line = new LinkedHashMap<>();
                line.put("minute", i % perDay);
                line.put("price", price);
                line.put("amount", round(price * volume, 2));
                line.put("index", i);
                line.put("volume", volume);
                line.put("ma5", round(average(ma5), 2));
                minuteLines.add(line);
            }
            List<double[]> days = new ArrayList<>();
            double close = (Double) minuteLines.get(0).get("price");
            for (int d = 0; d < room.klineDays; d++) {
                double open = round(close * (1 + random.nextGaussian() * 0.02), 2);
                days.add(0, new double[]{open, round(Math.max(open, close) * (1 + random.nextDouble() * 0.01), 2),
                        close, round(Math.min(open, close) * (1 - random.nextDouble() * 0.01), 2), 100 * (50000 + random.nextInt(100000))});
                close = round(open * (1 + random.nextGaussian() * 0.01), 2);
            }
            for (int d = 0; d < 3; d++) {
                double open = price(d * perDay), high = open, low = open, volume = 0;
                for (int i = d * perDay; i < (d + 1) * perDay; i++) {
                    high = Math.max(high, price(i));
                    low = Math.min(low, price(i));
                    volume += ((Number) minuteLines.get(i).get("volume")).doubleValue();
                }
                days.add(new double[]{open, high, price((d + 1) * perDay - 1), low, volume});
            }
            for (int d = 0; d < days.size(); d++) {
                double[] day = days.get(d);
                Map<String, Object> kLine = new LinkedHashMap<>();
                kLine.put("open", day[0]);
                kLine.put("high", day[1]);
                kLine.put("close", day[2]);
                kLine.put("low", day[3]);
                kLine.put("volume", day[4]);
                kLine.put("ma5", closeAverage(days, d, 5));
                kLine.put("ma10", closeAverage(days, d, 10));
                kLine.put("ma20", closeAverage(days, d, 20));
                kLines.add(kLine);
            }
            int code = 600000 + random.nextInt(1000);
            stock.put("id", "s" + id);
            stock.put("hqDay", new SimpleDateFormat("yyyyMMdd").format(new Date()));
            stock.put("zqjc", STOCK_NAMES[random.nextInt(STOCK_NAMES.length)]);
            stock.put("scdm", "SH");
            stock.put("stockid", String.valueOf(code));
            stock.put("gameId", id);
            stock.put("zqdm", String.valueOf(code));
            stock.put("createTime", System.currentTimeMillis());
            stock.put("hqDataCount", minuteLines.size());
            games.put(id, this);
        }

        double price(int index) {
            return (Double) minuteLines.get(index).get("price");
        }

        /** 当前时刻对应的分钟线价格：客户端每秒走4条 */
        double currentPrice() {
            long elapsed = Math.max(0, System.currentTimeMillis() - startTime);
            return price((int) Math.min(minuteLines.size() - 1, elapsed / 250));
        }

        boolean started() {
            return startTime > 0;
        }

        boolean over() {
            return started() && System.currentTimeMillis() >= overTime;
        }

        Player join(Account account, String userid, String nickname) {
            Player player = new Player(this, account, userid, nickname);
            players.add(player);
            if (players.size() == room.gamePlayers) {
                startTime = System.currentTimeMillis();
                overTime = startTime + room.gameMinutes * 60 * 1000L;
                room.waiting = null;
            }
            return player;
        }

        Player playerOf(Account account) {
            for (Player player : players) {
                if (player.account == account) {
                    return player;
                }
            }
            return null;
        }

        /** 等待开赛的玩家每询问一次，就有一名电脑玩家报名 */
        Map<String, Object> state(Account me) {
            if (!started() && playerOf(me) != null) {
                int robot = nextId++;
                join(null, "robot" + robot, "电脑玩家" + robot);
            }
            Map<String, Object> game = new LinkedHashMap<>();
            game.put("gameStatus", started() ? 1 : 0);
            game.put("gamePlayers", room.gamePlayers);
            game.put("applyPlayers", players.size());
            game.put("overTime", overTime);
            Map<String, Object> answer = ok();
            answer.put("game", game);
            answer.put("time", System.currentTimeMillis());
            answer.put("stockList", Collections.singletonList(stock));
            return answer;
        }

        Map<String, Object> cancel(Account me) {
            Player player = playerOf(me);
            if (player == null) {
                return fail("您没有报名这局比赛");
            } else if (started()) {
                return fail("比赛已经开始，不能取消报名");
            }
            players.remove(player);
            playersByFund.remove(player.fundid);
            me.fund += room.applyFee * 100L;
            return ok();
        }

        Map<String, Object> ranking(Account me, int count, boolean addMine) {
            List<Player> ranked = new ArrayList<>(players);
            final double price = currentPrice();
            Collections.sort(ranked, new Comparator<Player>() {
                @Override
                public int compare(Player a, Player b) {
                    return Double.compare(b.profitRate(price), a.profitRate(price));
                }
            });
            boolean settle = over() && !prizesPaid;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ranked.size(); i++) {
                Player player = ranked.get(i);
                if (settle) {
                    player.prize = i == 0 ? room.prize1 : i == 1 ? room.prize2 : i == 2 ? room.prize3
                            : i < room.prisePlayers ? room.prizeOther : 0;
                    if (player.account != null) {
                        player.account.fund += Math.round(player.prize * 100);
                    }
                }
                if (count <= 0 || i < count || (addMine && player.account == me)) {
                    Map<String, Object> ranking = new LinkedHashMap<>();
                    ranking.put("sylPm", String.valueOf(i + 1));
                    ranking.put("syl", String.format("%.2f", player.profitRate(price) * 100));
                    ranking.put("userid", player.userid);
                    ranking.put("nickname", player.nickname);
                    ranking.put("priseMoney", player.prize);
                    list.add(ranking);
                }
            }
            prizesPaid |= settle;
            Map<String, Object> answer = ok();
            answer.put("sylPMList", list);
            answer.put("priseStatus", prizesPaid ? "4" : "1");
            return answer;
        }
    }

    private class Player {
        final Game game;
        final Account account;
        final String userid, nickname;
        final String fundid = "gf" + nextId++;
        double cash;
        int shares;
        double costPrice;
        double prize;

        Player(Game game, Account account, String userid, String nickname) {
            this.game = game;
            this.account = account;
            this.userid = userid;
            this.nickname = nickname;
            this.cash = game.room.applyMoney;
            playersByFund.put(fundid, this);
        }

        double profitRate(double price) {
            return (cash + shares * price - game.room.applyMoney) / game.room.applyMoney;
        }

        Map<String, Object> trade(boolean buy, double price, int volume) {
            if (!game.started() || game.over()) {
                return fail("不在比赛交易时间内");
            } else if (volume <= 0 || volume % 100 != 0) {
                return fail("委托数量必须是100股的整数倍");
            } else if (buy && price * volume > cash + 0.005) {
                return fail("可用资金不足");
            } else if (!buy && volume > shares) {
                return fail("可卖股份不足");
            }
            if (buy) {
                costPrice = (costPrice * shares + price * volume) / (shares + volume);
                shares += volume;
                cash = round(cash - price * volume, 2);
            } else {
                shares -= volume;
                cash = round(cash + price * volume, 2);
            }
            return ok();
        }

        Map<String, Object> holding() {
            Map<String, Object> holding = new LinkedHashMap<>();
            holding.put("zqdm", game.stock.get("zqdm"));
            holding.put("zqjc", game.stock.get("zqjc"));
            holding.put("ye", shares);
            holding.put("kyye", shares);
            holding.put("djye", 0);
            holding.put("cbj", round(costPrice, 3));
            holding.put("spj", game.currentPrice());
            Map<String, Object> answer = ok();
            answer.put("kyye", cash);
            answer.put("gameGf", Collections.singletonList(holding));
            return answer;
        }
    }

    private static double average(List<Double> values) {
        double sum = 0;
        for (double value : values) {
            sum += value;
        }
        return sum / values.size();
    }

    private static double closeAverage(List<double[]> days, int day, int count) {
        List<Double> closes = new ArrayList<>();
        for (int d = Math.max(0, day - count + 1); d <= day; d++) {
            closes.add(days.get(d)[2]);
        }
        return round(average(closes), 2);
    }
}
