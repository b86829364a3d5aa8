package com.g7e6.goods.utils;

import java.util.concurrent.TimeUnit;

/**
 * SDK 通用工具
 */
public class G7Utils {

    private static final long SEVEN_DAYS_MS = TimeUnit.DAYS.toMillis(7);

    /**
     * 输出 SDK 流程日志
     */
    public static void sendLog(String msg) {
        Logger.i(msg);
    }

    /**
     * 操作时间（毫秒）是否早于当前时间 7 天以上
     */
    public static boolean isExpired7Days(long operationTime) {
        return System.currentTimeMillis() - operationTime > SEVEN_DAYS_MS;
    }
}
