/*
 * Stand-in for the BBPOS reader SDK's CAPK (outside code, not served): a certification authority
 * public key as the reader lists it. The code only names the type in listener callbacks.
 */
package com.bbpos.bbdevice;

public class CAPK {
}
