package com.drarorix.aidl;

interface IPayService {
    String recharge(String appKey, String serial);
    String queryBalance(String key);
}
