// Stands in for the app's own HTTP server, which can't be had: accounts, sign-in codes, push
// settings, locations, invitations, and the reference data (ad types, areas, job codes).
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static stubserver.Db.badToken;
import static stubserver.Db.ok;
import static stubserver.Db.st;

class UserApi {

    private final Db db;

    UserApi(Db db) {
        this.db = db;
    }

    void register(Map<String, StubServer.Handler> m) {
        m.put("/user/initUser.do", this::initUser);
        m.put("/user/saveAndBundleUserName.do", this::bindUserName);
        m.put("/user/removeUsername.do", this::removeUsername);
        m.put("/user/getPhoneCode.do", this::sendCode);
        m.put("/user/getcode.do", this::sendCode);
        m.put("/user/loginWithoutPwd.do", this::loginWithCode);
        m.put("/user/login.do", this::login);
        m.put("/user/register.do", this::registerUser);
        m.put("/user/isAvailable.do", this::isAvailable);
        m.put("/user/changePhone.do", this::changePhone);
        m.put("/user/forbidPushFunction.do", this::forbidPush);
        m.put("/user/saveUserLocationByUser.do", this::saveLocation);
        m.put("/user/updateMyType.do", this::updateMyType);
        m.put("/user/getJobCode.do", r -> ok(db.jobs));
        m.put("/user/testCode.do", this::testCode);
        m.put("/user/testAnswer.do", this::testAnswer);
        m.put("/user/modifyPassword.do", r -> savePayPassword(r, "修改成功"));
        m.put("/user/savePayPassword.do", r -> savePayPassword(r, "保存成功"));
        m.put("/user/isSettingPayPassword.do", this::isSettingPayPassword);
        m.put("/user/lockPay.do", this::lockPay);
        m.put("/user/savePostAddress.do", this::savePostAddress);
        m.put("/user/updateUserInfo.do", this::updateUserInfo);
        m.put("/user/feedback.do", this::feedback);
        m.put("/user/getRecommendUser.do", this::recommendUsers);
        m.put("/user/getRecommendCount.do", this::recommendCount);
        m.put("/user/getUserLocations.do", this::userLocations);
        m.put("/adType/getFirstType.do", r -> ok(db.adTypes));
        m.put("/area/getAreas.do", r -> areas(r.p("parentcode", "0")));
        m.put("/area/getDistricts.do", r -> areas(r.p("areacode", "")));
        m.put("/area/getTowns.do", r -> areas(r.p("areacode", "")));
    }

    /** Stores where the user is, from whichever fields the caller sent. */
    static void locate(J u, Req r, String province, String city, String district) {
        Double lon = Db.toDouble(r.p("lon"));
        Double lat = Db.toDouble(r.p("lat"));
        if (lon != null && lat != null) {
            u.with("lon", lon).with("lat", lat);
        }
        String[][] codes = {{"province", province}, {"city", city}, {"district", district}};
        for (String[] c : codes) {
            String v = r.p(c[1]);
            if (v != null && !v.isEmpty() && !v.equals("-1")) {
                u.put(c[0], v);
            }
        }
    }

    private static void pushId(J u, Req r) {
        if (r.p("username") != null && !r.p("username").isEmpty()) {
            u.put("username", r.p("username"));
        }
        if (r.p("devicetype") != null) {
            u.put("devicetype", r.p("devicetype"));
        }
    }

    /** Status 1 for a known user id, 2 for a new anonymous account; always with the salt. */
    private Object initUser(Req r) {
        J u = db.userOf(r);
        int status = 1;
        if (u == null) {
            u = db.newUser();
            status = 2;
        }
        locate(u, r, "province", "city", "district");
        pushId(u, r);
        return st(status, "成功").with("data", u.pick("user_id", "salt", "can_push"));
    }

    private Object bindUserName(Req r) {
        J u = db.auth(r);
        if (u == null) {
            for (J x : db.users.values()) {
                if (r.p("username") != null && r.p("username").equals(x.s("username"))) {
                    u = x;
                }
            }
        }
        if (u == null) {
            u = db.newUser();
        }
        locate(u, r, "province", "city", "district");
        pushId(u, r);
        return st(2, "成功").with("data", u.pick("user_id", "salt", "can_push"));
    }

    private Object removeUsername(Req r) {
        J u = db.userOf(r);
        if (u == null) {
            return st(0, "用户不存在");
        }
        u.remove("username");
        return st(1, "成功");
    }

    /** Issues a 6-digit code for the phone; tests read it with StubServer.getLastSmsCode. */
    private Object sendCode(Req r) {
        String phone = r.p("phone", "");
        if (!phone.matches("1\\d{10}")) {
            return st(0, "手机号格式不正确");
        }
        db.smsCodes.put(phone, db.code());
        return st(1, "验证码已发送");
    }

    private boolean codeOk(Req r, String phone) {
        String code = r.p("code");
        return phone != null && code != null && code.trim().equals(db.smsCodes.get(phone));
    }

    private Object loginWithCode(Req r) {
        String phone = r.p("phone");
        if (!codeOk(r, phone)) {
            return st(0, "验证码错误");
        }
        db.smsCodes.remove(phone);
        return signIn(r, phone);
    }

    private Object login(Req r) {
        J u = db.byPhone(r.p("phone"));
        if (u == null || r.p("login_password") == null || !r.p("login_password").equals(u.s("_login_password"))) {
            return st(0, "手机号或密码错误");
        }
        return signIn(r, u.s("phone"));
    }

    private Object registerUser(Req r) {
        String phone = r.p("phone");
        if (!codeOk(r, phone)) {
            return st(0, "验证码错误");
        }
        if (db.byPhone(phone) != null) {
            return st(0, "该手机号已被注册");
        }
        db.smsCodes.remove(phone);
        J u = db.newUser().with("phone", phone).with("_login_password", r.p("login_password"));
        pushId(u, r);
        u.put("token", Db.hex());
        return st(1, "注册成功").with("data", u.pub());
    }

    /**
     * Signs a phone in: its account, else the caller's anonymous account (from initUser), else a
     * new one. Issues a fresh token.
     */
    private Object signIn(Req r, String phone) {
        J u = db.byPhone(phone);
        if (u == null) {
            J anonymous = db.userOf(r);
            u = anonymous != null && anonymous.s("phone") == null ? anonymous : db.newUser();
            u.put("phone", phone);
            String inviter = r.p("recommend_user_id");
            if (inviter != null && db.users.containsKey(inviter) && !inviter.equals(u.s("user_id"))) {
                u.put("recommend_user_id", inviter);
            }
        }
        u.put("token", Db.hex());
        locate(u, r, "province_code", "city_code", "district_code");
        pushId(u, r);
        return st(1, "登录成功").with("data", u.pub());
    }

    private Object isAvailable(Req r) {
        return db.byPhone(r.p("phone")) == null ? st(1, "手机号可用") : st(0, "该手机号已被注册");
    }

    private Object changePhone(Req r) {
        J u = db.auth(r);
        if (u == null) {
            return badToken();
        }
        String phone = r.p("phone");
        if (!codeOk(r, phone)) {
            return st(0, "验证码错误");
        }
        if (db.byPhone(phone) != null) {
            return st(0, "该手机号已被注册");
        }
        db.smsCodes.remove(phone);
        u.put("phone", phone);
        return st(1, "手机号已更换");
    }

    /** The reply msg carries the new flag, which the app stores. */
    private Object forbidPush(Req r) {
        J u = db.userOf(r);
        if (u == null) {
            return st(0, "用户不存在");
        }
        String flag = "0".equals(r.p("modle")) ? "0" : "1";
        u.put("can_push", flag);
        return st(1, flag);
    }

    /** A signed-in user by his token; the device account of initUser (no token) by its id, as initUser. */
    private Object saveLocation(Req r) {
        J u = db.auth(r);
        J device = db.userOf(r);
        if (u == null && device != null && device.s("token") == null) {
            u = device;
        }
        if (u == null) {
            return badToken();
        }
        locate(u, r, "province_code", "city_code", "district_code");
        return st(1, "成功");
    }

    private Object updateMyType(Req r) {
        J u = db.userOf(r);
        if (u == null) {
            return st(0, "用户不存在");
        }
        u.put("myType", r.p("myType"));
        return st(1, "成功");
    }

    private Object testCode(Req r) {
        J u = db.auth(r);
        if (u == null) {
            return badToken();
        }
        return codeOk(r, r.p("phone", u.s("phone"))) ? st(1, "验证成功") : st(0, "验证码错误");
    }

    /** Any answer passes unless a test stored one under "_answer". */
    private Object testAnswer(Req r) {
        J u = db.auth(r);
        if (u == null) {
            return badToken();
        }
        String answer = u.s("_answer");
        return answer == null || answer.equals(r.p("answer")) ? st(1, "验证成功") : st(0, "答案错误");
    }

    private Object savePayPassword(Req r, String msg) {
        J u = db.auth(r);
        if (u == null) {
            return badToken();
        }
        String pwd = r.p("pay_password", "");
        if (!pwd.matches("\\d{6}")) {
            return st(0, "支付密码须为6位数字");
        }
        u.with("_pay_password", pwd).with("_pay_fails", 0);
        return st(1, msg);
    }

    /** 1 = no pay password yet, 2 = set. */
    private Object isSettingPayPassword(Req r) {
        J u = db.auth(r);
        if (u == null) {
            return badToken();
        }
        return u.get("_pay_password") == null ? st(1, "未设置支付密码") : st(2, "已设置支付密码");
    }

    private Object lockPay(Req r) {
        J u = db.auth(r);
        if (u == null) {
            return badToken();
        }
        u.put("_pay_fails", 4);
        return st(1, "账户已锁定24小时");
    }

    private Object savePostAddress(Req r) {
        J u = db.auth(r);
        if (u == null) {
            return badToken();
        }
        u.with("buyer_name", r.p("buyer_name")).with("buyer_phone", r.p("buyer_phone"))
                .with("buyer_address", r.p("buyer_address"));
        return st(1, "保存成功").with("data", u.pick("buyer_name", "buyer_phone", "buyer_address"));
    }

    /** The profile: the avatar is kept at upload/icon/<user_id>.png, where the app loads it. */
    private Object updateUserInfo(Req r) {
        J u = db.auth(r);
        if (u == null) {
            return badToken();
        }
        u.with("nickname", r.p("nickname")).with("mydescription", r.p("mydescription"))
                .with("district", r.p("district")).with("job_id", r.p("job_id")).with("finish_user_info", "1");
        if (!r.files.isEmpty()) {
            db.write("upload/icon/" + u.s("user_id") + ".png", r.files.get(0).bytes);
            u.put("icon", "upload/icon/" + u.s("user_id") + ".png");
        }
        return st(1, "保存成功");
    }

    private Object feedback(Req r) {
        if (r.p("content", "").trim().isEmpty()) {
            return st(0, "请输入反馈内容");
        }
        db.feedback.add(new J().with("user_id", r.p("user_id", "")).with("content", r.p("content")));
        return st(1, "感谢您的反馈");
    }

    private List<J> invited(String userId) {
        List<J> out = new ArrayList<>();
        for (J u : db.users.values()) {
            if (userId.equals(u.s("recommend_user_id"))) {
                out.add(u.pick("user_id", "nickname", "created_time"));
            }
        }
        return out;
    }

    private Object recommendUsers(Req r) {
        J u = db.auth(r);
        if (u == null) {
            return badToken();
        }
        List<J> page = Db.page(invited(u.s("user_id")), r);
        return page.isEmpty() ? st(2, "暂无数据") : ok(page);
    }

    private Object recommendCount(Req r) {
        J u = db.auth(r);
        if (u == null) {
            return badToken();
        }
        return ok(invited(u.s("user_id")).size());
    }

    private Object userLocations(Req r) {
        Double lon = Db.toDouble(r.p("lon"));
        Double lat = Db.toDouble(r.p("lat"));
        Double radius = Db.toDouble(r.p("radius"));
        List<J> out = new ArrayList<>();
        for (J u : db.users.values()) {
            if (lon != null && lat != null && radius != null && u.get("lon") != null && u.get("lat") != null
                    && Db.meters(lon, lat, (Double) u.get("lon"), (Double) u.get("lat")) <= radius) {
                out.add(u.pick("user_id", "lon", "lat"));
            }
        }
        return ok(out);
    }

    private Object areas(String parent) {
        List<J> out = new ArrayList<>();
        for (J a : db.areas) {
            if (a.is("parentcode", parent)) {
                out.add(a);
            }
        }
        return ok(out);
    }
}
