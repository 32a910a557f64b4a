/*
 * Seed data of the stand-in backend (StubServer): task categories, tasks, help articles, a few ranked
 * users with withdrawals, the texts it serves and the app version it advertises.
 */
package stubserver;

import java.util.HashMap;
import java.util.Map;

final class Seed {
    static final String AGREEMENT = "<h3>分享赚服务协议</h3><p>欢迎使用分享赚。注册或登录即表示您同意本协议。</p>"
            + "<p>1. 用户须如实完成任务并上传真实截图，审核通过后获得奖励。</p><p>2. 禁止使用作弊手段领取奖励，违者将冻结账号。</p>";
    static final String PRIVACY = "<h3>隐私政策</h3><p>我们仅收集提供服务所必需的信息（手机号、昵称、头像、支付宝账号）。</p>"
            + "<p>您的信息不会提供给第三方，您可以随时联系客服删除账号。</p>";
    static final String SPREAD_RULE = "<h3>邀请规则</h3><p>1. 好友通过您的邀请码注册，成为您的一级团队。</p>"
            + "<p>2. 一级团队邀请的好友为二级团队，依此类推，最多三级。</p>";
    static final String EXPLAIN = "<p>1. 点击分享，将任务内容分享到微信朋友圈。</p><p>2. 分享保留2小时以上后截图上传，提交审核。</p>";
    static final String RULE = "<p>每个任务每个账号只能领取一次；截图须清晰完整，最多5张，审核通过后奖励自动到账。</p>";
    static final Map<String, String> PAGES = new HashMap<>();

    static {
        PAGES.put("how_rebate", "<h3>如何赚佣</h3><p>完成分享任务获得任务奖励；邀请好友组建团队，一起赚钱。</p>");
        PAGES.put("kf", "<h3>在线客服</h3><p>工作时间 9:00-18:00，请留言您的问题。</p>");
        PAGES.put("invite", "<h3>邀请你加入分享赚</h3><p>下载分享赚，注册时填写邀请码，一起分享赚钱。</p>");
        PAGES.put("task", "<h3>任务分享页</h3><p>这是任务的分享链接页面。</p>");
        PAGES.put("guide", "<h3>分享赚</h3><p>分享内容，轻松赚零花钱。</p>");
    }

    static void fill(StubServer s) {
        s.appCode = 1;
        s.appName = "1.0.0";
        s.appLogs = "1. 优化任务审核流程\n2. 修复已知问题";
        s.carousel = 3;
        String[][] categories = {{"shareSrc", "文字分享", "复制文案，分享到朋友圈"}, {"sharePicture", "图片分享", "保存图片，分享到朋友圈"},
                {"shareVideo", "视频分享", "下载视频，分享到朋友圈"}, {"shareHelp", "新手帮助", "常见问题与操作指南"}};
        for (int i = 0; i < categories.length; i++)
            s.categories.add(StubServer.m("id", "" + (i + 1), "name", categories[i][1], "keywords", categories[i][2],
                    "image", s.base + "files/cat_" + categories[i][0] + ".png", "flag_text", categories[i][0]));
        for (int i = 1; i <= 12; i++) task(s, "shareSrc", "文字分享任务" + i, 50 + i * 10, i == 12 ? 3 : 100, i == 12 ? 3 : i % 4, 1, null);
        task(s, "sharePicture", "单图分享任务", 80, 50, 0, 1, null);
        task(s, "sharePicture", "多图分享任务1", 120, 50, 2, 3, null);
        task(s, "sharePicture", "多图分享任务2", 150, 50, 5, 4, null);
        task(s, "shareVideo", "视频分享任务1", 200, 30, 1, 1, "files/task_video.mp4");
        task(s, "shareVideo", "视频分享任务2", 250, 30, 0, 0, "files/task_video.mp4");
        for (int i = 1; i <= 12; i++) {
            StubServer.Help h = new StubServer.Help();
            h.id = i;
            h.title = "新手帮助" + i;
            h.sub = "第" + i + "个常见问题的简要说明";
            h.content = "<h3>" + h.title + "</h3><p>领取任务后按说明分享，截图上传等待审核即可获得奖励。</p>";
            s.helps.add(h);
        }
        String[] names = {"小明", "小红", "小刚"};
        long[] cashed = {15000, 5000, 1000};
        StubServer.User inviter = null;
        for (int i = 0; i < names.length; i++) {
            StubServer.User u = s.newUser("1380000000" + (i + 1), "123456", names[i]);
            u.inviter = inviter;
            inviter = u;
            u.realname = names[i];
            u.alipay = u.mobile;
            s.income(u, cashed[i] + 500, "完成任务：文字分享任务1");
            u.money -= cashed[i];
            u.cashTotal = cashed[i];
            s.log(s.cashes, u, cashed[i], "提现到支付宝").status = "已到账";
        }
    }

    static void task(StubServer s, String type, String title, long price, int total, int taken, int images, String video) {
        StubServer.Task t = new StubServer.Task();
        t.id = s.tasks.size() + 1;
        t.type = type;
        t.title = title;
        t.price = price;
        t.total = total;
        t.taken = taken;
        t.images = images;
        t.video = video;
        t.text = "分享赚：每天分享一条，轻松赚零花钱！（" + title + "）";
        s.tasks.add(t);
    }

    /** File bytes for the video and the update package: the given header, then filler. */
    static byte[] bytes(String head, int size) {
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) b[i] = i < head.length() ? (byte) head.charAt(i) : (byte) (i * 31);
        return b;
    }
}
