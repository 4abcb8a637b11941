/*
 * Holds a communication watchdog's settings and state: the time between sends and the maximum
 * receive time, both in milliseconds, plus a receive time starting at 0 and a send flag starting
 * false.
 */
package com.rentavia.AX_DSP;

public class CommWatchdog {

    long receiveTime;
    boolean OkToSendMsg;

    long timeBetweenSends;
    long maxReceiveTime;

    public CommWatchdog(long msBetweenSends, long msMaxReceiveTime) {
        this.receiveTime = 0;
        this.OkToSendMsg = false;
        this.timeBetweenSends = msBetweenSends;
        this.maxReceiveTime = msMaxReceiveTime;
    }
}
