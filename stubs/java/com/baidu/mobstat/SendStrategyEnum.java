// Stand-in for Baidu Mobstat's log-sending strategy enum (only the value the app uses).
package com.baidu.mobstat;

public enum SendStrategyEnum {
    SET_TIME_INTERVAL
}
