package com.ralrovel.docmanager.component;

import com.ralrovel.docmanager.util.StringUtil;

public class Validator {

    //返回5010表示校验通过，其他值为错误码
    public static int validatePwd(String nPassword){
        if(StringUtil.isInvalid(nPassword)){
            return 5011;
        }else if(nPassword.length()<6) {
            return 5014;
        }else{
            if(StringUtil.isNumeric(nPassword)) {
            }
            return 5010;
        }
    }

    /**
     * Checks run in a fixed order and the first failure wins: old, new and repeated password
     * presence, then length, then match, then whether it differs from the old one.
     */
    public static int validatePwd(String oPassword,String nPassword,String nPassword1){
        if(StringUtil.isInvalid(oPassword)){
            return 5011;
        }else if(StringUtil.isInvalid(nPassword)) {
            return 5012;
        }else if(StringUtil.isInvalid(nPassword1)) {
            return 5013;
        }else if(nPassword.length()<6) {
            return 5014;
        }else if(!nPassword.equals(nPassword1)) {
            return 5016;
        }else if(nPassword.equals(oPassword)) {
            return 5019;
        }else{
            if(StringUtil.isNumeric(nPassword)) {
            }
            return 5010;
        }
    }
}
