/*
 * Checks password input and returns an AccountConst code, stopping at the first check that fails,
 * so each call reports exactly one code.
 */
package com.ralrovel.docmanager.component;

import com.ralrovel.docmanager.util.StringUtil;

public class Validator {

    //返回5010表示校验通过，其他值为错误码
    public static int validatePwd(String nPassword){
        if(StringUtil.isInvalid(nPassword)){
            return AccountConst.OLD_PWD_NULL;
        }else if(nPassword.length()<AccountConst.PWD_MIN_LENGTH) {
            return AccountConst.PWD_LEN_ERR;
        }else{
            if(StringUtil.isNumeric(nPassword)) {
            }
            return AccountConst.PWD_PASSED;
        }
    }

    /**
     * Checks run in a fixed order, so only the earliest problem is reported: with an old password
     * given, new "abc" and confirmation "xyz", the result is PWD_LEN_ERR (if PWD_MIN_LENGTH
     * exceeds 3), not PWD_CONFIRM_ERR.
     */
    public static int validatePwd(String oPassword,String nPassword,String nPassword1){
        if(StringUtil.isInvalid(oPassword)){
            return AccountConst.OLD_PWD_NULL;
        }else if(StringUtil.isInvalid(nPassword)) {
            return AccountConst.NEW_PWD_NULL;
        }else if(StringUtil.isInvalid(nPassword1)) {
            return AccountConst.CON_PWD_NULL;
        }else if(nPassword.length()<AccountConst.PWD_MIN_LENGTH) {
            return AccountConst.PWD_LEN_ERR;
        }else if(!nPassword.equals(nPassword1)) {
            return AccountConst.PWD_CONFIRM_ERR;
        }else if(nPassword.equals(oPassword)) {
            return AccountConst.PWD_SAME_ERR;
        }else{
            if(StringUtil.isNumeric(nPassword)) {
            }
            return AccountConst.PWD_PASSED;
        }
    }
}
