/*
 * Plain holder of three int fields, each starting at zero.
 */
package com.sec.android.app.wlantest;

public class
CommandData {
    int commandid = 0;
    int length = 0;
    int nData = 0 ;

}
