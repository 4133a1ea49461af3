/*
 * Defines result codes for password and user-field validation, together with the message for each.
 * Password codes run from 5010 to 5019 and user codes from 5110 to 5121, and the first code of
 * each group means the check passed. CODE_MSG maps every one of these codes to its Chinese text,
 * so a caller can turn a validator result into a message.
 */
package com.ralrovel.docmanager.component;

import java.util.HashMap;
import java.util.Map;

public interface AccountConst {

    int PWD_PASSED = 5010;
    int OLD_PWD_NULL = 5011;
    int NEW_PWD_NULL = 5012;
    int CON_PWD_NULL = 5013;
    int PWD_LEN_ERR = 5014;
    int PWD_CHAR_ERR = 5015;
    int PWD_CONFIRM_ERR = 5016;
    int OLD_PWD_ERR = 5017;
    int PWD_RESET_FAIL = 5018;
    int PWD_SAME_ERR = 5019;

    int USER_FLD_PASSED = 5110;
    int USER_NULL_ERR = 5111;
    int USER_NAME_LEN_ERR = 5112;
    int USER_AGE_ERR = 5113;
    int USER_GENDER_ERR = 5114;
    int USER_POS_ERR = 5115;
    int USER_AVATAR_ERR = 5116;
    int USER_EMAIL_ERR = 5117;
    int USER_CELLPHONE_ERR = 5118;
    int USER_SLOGAN_ERR = 5119;
    int USER_ADDR_ERR = 5120;
    int USER_PHONE_ERR = 5121;

    /**
     * Stored gender values, kept outside the result-code ranges.
     */
    int USER_GENDER_FEMAIL = 0;
    int USER_GENDER_MAIL = 1;

    /**
     * PWD_MIN_LENGTH matches the six-character minimum given in the PWD_LEN_ERR message.
     */
    int PWD_MIN_LENGTH = 6;
    int USER_NAME_LENGTH = 1;

    /**
     * Filled by an initializer block of an anonymous HashMap subclass. As an interface field the
     * reference is public static final, but the map's contents can still be changed.
     */
    Map<Integer, String> CODE_MSG = new HashMap<Integer, String>(){{
        put(PWD_PASSED, "密码验证通过");
        put(OLD_PWD_NULL, "密码不能为空");
        put(NEW_PWD_NULL, "新密码不能为空");
        put(CON_PWD_NULL, "确认密码不能为空");
        put(PWD_LEN_ERR, "密码长度不能小于6位");
        put(PWD_CHAR_ERR, "密码不能都为数字");
        put(PWD_SAME_ERR, "新密码不能和旧密码相同");
        put(PWD_CONFIRM_ERR, "两次密码不一致");
        put(OLD_PWD_ERR, "密码错误");
        put(PWD_RESET_FAIL, "系统发生错误, 修改密码失败");

        put(USER_FLD_PASSED, "用户参数验证通过");
        put(USER_NULL_ERR, "用户不能为空");
        put(USER_NAME_LEN_ERR, "用户名长度错误");
        put(USER_AGE_ERR, "用户年龄错误");
        put(USER_GENDER_ERR, "用户性别错误");
        put(USER_POS_ERR, "用户职位错误");
        put(USER_AVATAR_ERR, "用户头像错误");
        put(USER_EMAIL_ERR, "用户邮箱错误");
        put(USER_PHONE_ERR, "固定电话错误");
        put(USER_CELLPHONE_ERR, "手机电话错误");
        put(USER_SLOGAN_ERR, "用户签名错误");
        put(USER_ADDR_ERR, "用户地址错误");
    }};
}
