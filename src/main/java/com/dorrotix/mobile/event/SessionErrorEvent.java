package com.dorrotix.mobile.event;

/**
 * [功能]
 * sessionId 无效时通知事件
 * 
 */
public class SessionErrorEvent
{

}
